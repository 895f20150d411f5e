/*
 * Serves the management pages and JSON endpoints for HandleInfo records: a paged and filtered
 * list, create, edit, delete, a status toggle, cron checking and timer setting. After each change,
 * add and update (only when the save succeeds), del and updateStatus call
 * cacheManager.updateHandleUrlMap() and write an audit entry; setTimers does neither. A record's
 * cron string is stored on the record, while its triggers are held by schedulerService, which the
 * list reads back to show the next fire time.
 */
package quick.mana

import com.xst.golddata.CacheManager
import com.xst.golddata.controllers.ControllerAssistantWithSecBase
import com.xst.golddata.model.HandleInfo
import com.xst.golddata.utils.AuditLogger
import com.xst.golddata.vo.AuditTypeVO
import com.xst.golddata.vo.CommonStatusVO
import com.xst.golddata.vo.ModuleVO
import grails.converters.JSON
import org.quartz.CronExpression
import quick.HandleJob
import quick.SchedulerService
import quick.SettingService
import quick.TableService
import quick.ThemeService
import quick.mana.command.handleInfo.AddHandleInfoCommand
import quick.mana.command.handleInfo.ListHandleInfoCommand
import quick.mana.command.handleInfo.SaveTimerCommand
import quick.mana.command.handleInfo.UpdateHandleInfoCommand

class HandleInfoController implements ControllerAssistantWithSecBase {

    static namespace = "mana"

    SettingService settingService

    TableService tableService

    ThemeService themeService

    CacheManager cacheManager

    SchedulerService schedulerService


    def index() {
    }

    /**
     * Sorting comes from DataTables-style parameters: iSortCol_0 gives the column index, which
     * picks the property name to sort on, e.g. iSortCol_0=2 with mDataProp_2=name sorts by name.
     */
    def list(ListHandleInfoCommand cmd) {
        valid(cmd)
        // the sorted column's data property name is sent as mDataProp_<column index>
        String col = params["mDataProp_${params["iSortCol_0"]}"]
        String order = params["sSortDir_0"]

        // statusLabel is only a display column, so sorting on it is mapped to the stored status
        // property.
        if ("statusLabel".equals(col)) {
            col = "status"
        }
        // Name and url filters are substring matches, so "ab" matches "xabc", and blank filters
        // are skipped; the paged result's totalCount feeds renderPageTable.
        def page = HandleInfo.createCriteria().list(max: cmd.pageSize(), offset: cmd.pageFirst(), sort: col, order: order) {
            if (cmd.name) {
                like("name", "%" + cmd.name + "%")
            }
            if (cmd.url) {
                like("url", "%" + cmd.url + "%")
            }
        }
        List list = []
        page.each {
            def c = [:]
            c.putAll(it.properties)
            c.id = it.id
            // Stays null when the record has no trigger or the trigger has no next fire time.
            c.nextFireTime = getTrigger(c.id)?.nextFireTime?.format("yyyy-MM-dd HH:mm:ss")
            list << c
        }
        renderPageTable(cmd.asPageable(), page.totalCount as Long, list)
    }

    def add_page() {}

    /**
     * Only the first trigger is used; the method returns null when the service returns null or an
     * empty list.
     */
    private def getTrigger(Long id) {

        def list = schedulerService.getSpiderTriggers(id)
        if (list != null && !list.isEmpty()) {
            return list.get(0)
        }
        return null
    }

    def add(AddHandleInfoCommand cmd) {
        valid(cmd)
        HandleInfo entity = new HandleInfo()
        bindData(entity, cmd, ['id', 'version'])
        // New records always start disabled, whatever the request holds; updateStatus enables
        // them.
        entity.status = CommonStatusVO.DISABLE.value
        if (entity.save()) {
            cacheManager.updateHandleUrlMap()
            AuditLogger.log(ModuleVO.HANDLE, AuditTypeVO.ADD, entity.id + "")
            renderOk(id: entity.id)
        } else {
            renderError()
        }
    }

    def update_page(Long id) {
        HandleInfo entity = HandleInfo.get(id)
        def ret = [:]
        ret.putAll(entity.properties)
        [entity: ret]
    }

    def update(UpdateHandleInfoCommand cmd) {
        valid(cmd)
        HandleInfo entity = HandleInfo.get(cmd.id)
        // Status is excluded from binding, so only updateStatus changes it here.
        bindData(entity, cmd, ['status', 'id', 'version'])
        if (entity.save(flush: true)) {
            cacheManager.updateHandleUrlMap()
            AuditLogger.log(ModuleVO.HANDLE, AuditTypeVO.UPDATE, entity.id + "")
            renderOk()
        } else {
            renderError()
        }
    }

    def del(Long id) {
        HandleInfo entity = HandleInfo.get(id)
        entity.delete(flush: true)
        schedulerService.removeSpiderTriggers(id)
        cacheManager.updateHandleUrlMap()
        AuditLogger.log(ModuleVO.HANDLE, AuditTypeVO.DELETE, id + "")
        renderOk()
    }

    def updateStatus() {
        String id = params.id
        HandleInfo entity = HandleInfo.get(new Long(id))
        // Any status other than ENABLE, including null, becomes ENABLE.
        if (entity.status == CommonStatusVO.ENABLE.value) {
            entity.status = CommonStatusVO.DISABLE.value
        } else {
            entity.status = CommonStatusVO.ENABLE.value
        }
        entity.save(flush: true)
        cacheManager.updateHandleUrlMap()
        AuditLogger.log(ModuleVO.HANDLE, AuditTypeVO.UPDATE, id + ":status")
        renderOk()
    }

    def validCron() {
        String cron = params.cron
        def ret = [:]
        // For an empty or missing cron nothing is rendered here; only a non-empty, invalid one
        // gets the error code.
        if (cron && CronExpression.isValidExpression(cron)) {
            CronExpression cronExpression = new CronExpression(cron)
            ret.summary = cronExpression.getExpressionSummary()
            ret.nextTime = cronExpression.getNextValidTimeAfter(new Date())?.format("yyyy-MM-dd HH:mm:ss")
            render ret as JSON
        } else if (cron) {
            renderCode("cron.err")
        }
    }

    def setTimers(SaveTimerCommand cmd) {
        HandleInfo spider = HandleInfo.get(cmd.id)
        spider.cron = cmd.cron
        spider.save(flush: true)
        // Old triggers are removed before scheduling, so an empty or invalid cron leaves the
        // record saved but unscheduled.
        schedulerService.removeSpiderTriggers(spider.id)
        if (spider.cron && CronExpression.isValidExpression(spider.cron)) {
            HandleJob.schedule(spider.cron, [id: spider.id])
        }
        renderOk()
    }

}
