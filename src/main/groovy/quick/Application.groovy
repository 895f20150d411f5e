/*
 * Builds the running program in a fixed order: a Hibernate datastore over the three entity classes
 * from the parsed settings, then a map of services, each passed with the whole map to
 * Dispatcher.wire. Next come the handle-url and text caches, the Quartz scheduler, and an HTTP
 * dispatcher for the two management controllers. The returned instance keeps the datastore, beans
 * and bound server, so callers such as the tests can reach the database, services and port.
 */
package quick

import com.sun.net.httpserver.HttpServer
import com.xst.golddata.CacheManager
import com.xst.golddata.model.FieldEditor
import com.xst.golddata.model.HandleInfo
import com.xst.golddata.model.I18n
import grails.artefact.DomainClass
import grails.web.Dispatcher
import org.grails.orm.hibernate.HibernateDatastore
import org.slf4j.LoggerFactory
import quick.mana.HandleInfoController
import quick.mana.I18nController

/**
 * Starts the program: GORM on the configured database, the services, the Quartz scheduler and the
 * management pages under /mana/.
 */
class Application {

    HibernateDatastore datastore

    Map beans

    HttpServer server

    static void main(String[] args) {
        start()
    }

    static Application start() {
        SettingService settingService = new SettingService()
        Class[] domains = [HandleInfo, I18n, FieldEditor]
        HibernateDatastore datastore = new HibernateDatastore(settingService.settings, domains)
        DomainClass.enhance(domains)
        Map beans = [settingService: settingService, tableService: new TableService(dataSource: datastore.dataSource),
                     themeService : new ThemeService(), cacheManager: new CacheManager(), schedulerService: new SchedulerService()]
        beans.values().each { Dispatcher.wire(it, beans) }
        // The cache loads query entities, so they run in a session. They finish before the
        // scheduler starts, so fired jobs find loaded urls.
        datastore.withNewSession {
            beans.cacheManager.updateHandleUrlMap()
            beans.cacheManager.updateI18nMap()
        }
        SchedulerService.scheduler.start()
        Dispatcher dispatcher = new Dispatcher(controllers: [handleInfo: HandleInfoController, i18n: I18nController],
                beans: beans, transactionManager: datastore.transactionManager)
        HttpServer server = dispatcher.start(settingService.getSettingVal("server.port", true, 8080) as int)
        LoggerFactory.getLogger(Application).info("Started: http://localhost:{}/mana/handleInfo/index", server.address.port)
        new Application(datastore: datastore, beans: beans, server: server)
    }
}
