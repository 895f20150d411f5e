/*
 * Manages translation text stored as I18n rows, one row per code and locale, where the row with a
 * null locale holds the default text. The locale list comes from the comma-separated "sys.i18n"
 * setting, and index and list both turn it into one table column per locale after a leading
 * "default" column. list pages over distinct codes and then looks up each code's content for every
 * column. update writes the submitted values back, keyed by each column's locale2, and creates any
 * row that is missing. add registers a bare code, del removes every row of a code, and each change
 * is audit-logged.
 */
package quick.mana

import com.fasterxml.jackson.databind.ObjectMapper
import com.xst.golddata.CacheManager
import com.xst.golddata.controllers.ControllerAssistantWithSecBase
import com.xst.golddata.model.I18n
import com.xst.golddata.utils.AuditLogger
import com.xst.golddata.utils.I18nUtils
import com.xst.golddata.vo.AuditTypeVO
import com.xst.golddata.vo.ModuleVO
import org.apache.commons.lang3.StringUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import quick.SettingService
import quick.mana.command.i18n.AddI18nCommand
import quick.mana.command.i18n.ListI18nCommand

/**
 * 国际化
 */

class I18nController implements ControllerAssistantWithSecBase {
    static namespace = "mana"

    Logger logger = LoggerFactory.getLogger(I18nController)

    SettingService settingService

    def index() {
        String langs = settingService.getSettingVal "sys.i18n", true, ""
        List columns = [
                [label: I18nUtils.getMessage("goldsite.i18n.default"), locale: "", locale2: "default"],
        ]
        // Empty elements, as of an empty setting, add no column.
        langs.split(",").findAll { it.trim() }.each { String lg ->
            String label = I18nUtils.getMessage("goldsite.i18n." + lg.trim(), lg.trim())
            columns.add([label: label, locale: lg.trim(), locale2: lg.trim()])
        }
        // The title reads like "en(English)" for a locale column, and plain label for the default
        // column; mData names the row key each column reads, so the default column reads
        // "default".
        columns.each {
            if (it.locale) {
                it.sTitle = it.locale + "(" + it.label + ")"
            } else {
                it.sTitle = it.label
            }
            it.mData = it.locale2
        }
        // The same columns go out twice: as a JSON string for page script and as the raw list for
        // the view.
        [columns: new ObjectMapper().writeValueAsString(columns), columns2: columns]
    }

    CacheManager cacheManager

    def syncUpdate() {
        // Reloads the cached translation map so edits saved through update take effect in lookups.
        cacheManager.updateI18nMap()
        renderOk()
    }

    def list(ListI18nCommand cmd) {
        String langs = settingService.getSettingVal "sys.i18n", true, ""
        List columns = [
                [label: I18nUtils.getMessage("goldsite.i18n.default"), locale: "", locale2: "default"],
        ]
        langs.split(",").findAll { it.trim() }.each { String lg ->
            String label = I18nUtils.getMessage("goldsite.i18n." + lg.trim(), lg.trim())
            columns.add([label: label, locale: lg.trim(), locale2: lg.trim()])
        }

        // Counts distinct codes, not rows, so the pager matches the code list below; the keyword
        // may hit either the code or the content in any locale.
        Integer total = I18n.createCriteria().get() {
            if (cmd.keyword) {
                or {
                    like "code", "%${cmd.keyword}%"
                    like "content", "%${cmd.keyword}%"
                }
            }
            projections {
                countDistinct "code"
            }
        } as Integer

        // Yields only the code strings for the requested page window.
        def page = I18n.createCriteria().listDistinct() {
            if (cmd.keyword) {
                or {
                    like "code", "%${cmd.keyword}%"
                    like "content", "%${cmd.keyword}%"
                }
            }
            projections {
                distinct "code"
            }
            setMaxResults cmd.pageSize()
            setFirstResult cmd.pageFirst()
        }


        def ret = []
        // Runs one query per code per column, so 10 codes with 3 columns cost 30 lookups.
        page.each { String theCode ->
            def c = [:]
            c.code = theCode
            columns.each { col ->
                if (col.locale == "") {
                    c[col.locale2] = I18n.where {
                        and {
                            isNull "locale"
                            eq "code", theCode
                        }
                    }.get()?.content
                } else {
                    c[col.locale2] = I18n.where {
                        and {
                            eq "locale", col.locale
                            eq "code", theCode
                        }
                    }.get()?.content
                }
                // This key is overwritten on every column, so it ends holding the last column's
                // content.
                c["mData"] = c[col.locale2]
            }
            ret.add(c)
        }
        renderPageTable(columns, cmd.asPageable(), total, ret)
    }

    def add(AddI18nCommand cmd) {
        valid cmd
        // A row with this code in any locale counts as a duplicate.
        if (I18n.where { eq "code", cmd.code }.find()) {
            renderCode "duplicated"
        } else {
            // The new row has no locale and no content, so it becomes the code's empty default
            // entry.
            I18n row = new I18n(code: cmd.code)
            row.save(flush: true)
            AuditLogger.log(ModuleVO.I18N, AuditTypeVO.ADD, cmd.code)
            renderOk()
        }
    }

    def update() {
        // formJson maps each column's locale2 to its text. For example, {"default":" Hi ","zh":""}
        // saves "Hi" on the null-locale row and sets the zh row's content to null, keeping the
        // row.
        Map map = new ObjectMapper().readValue(params.formJson, Map)
        String theCode = params.code
        map.each { key, val ->
            if ("default".equals(key)) {
                I18n row = I18n.where {
                    and {
                        isNull "locale"
                        eq "code", theCode
                    }
                }.find()
                if (!row) {
                    row = new I18n(locale: null, code: theCode)
                }
                if (StringUtils.isNotBlank(val as String)) {
                    row.content = val.trim()
                } else {
                    row.content = null
                }
                row.save(flush: true)
            } else {
                I18n row = I18n.where {
                    and {
                        eq "locale", key
                        eq "code", theCode
                    }
                }.find()
                if (!row) {
                    row = new I18n(locale: key, code: theCode)
                }
                if (StringUtils.isNotBlank(val as String)) {
                    row.content = val.trim()
                } else {
                    row.content = null
                }
                row.save(flush: true)
            }
        }
        AuditLogger.log(ModuleVO.I18N, AuditTypeVO.UPDATE, theCode + "")
        renderOk()
    }

    def del(String code) {
        String theCode = code
        // Deletes the code's rows in every locale, including the default row.
        I18n.where { eq "code", theCode }.list()*.delete(flush: true)
        AuditLogger.log(ModuleVO.I18N, AuditTypeVO.DELETE, code + "")
        renderOk()
    }
}
