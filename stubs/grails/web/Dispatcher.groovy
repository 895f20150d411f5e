/*
 * Stands in for Grails' URL mapping, data binding and GSP view rendering (grails-web-boot,
 * grails-web-databinding and the gsp plugin, not served), on the JDK's HTTP server:
 * /{namespace}/{controller}/{action}[/{id}] calls the action in one GORM session and transaction,
 * a command argument bound from the parameters, a simple one from the parameter of its name. What
 * the action rendered is the answer; else a returned model (or none), with params, goes through the
 * view views/{namespace}/{controller}/{action}.gsp on the class path, by Groovy's template engine.
 */
package grails.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import groovy.text.SimpleTemplateEngine
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionCallback
import org.springframework.transaction.support.TransactionTemplate

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier

class Dispatcher implements HttpHandler {

    Logger logger = LoggerFactory.getLogger(Dispatcher)

    /** controller classes by their name in the URL */
    Map<String, Class> controllers

    /** what each new controller gets, by property name */
    Map beans

    PlatformTransactionManager transactionManager

    HttpServer start(int port) {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0)
        server.createContext("/", this)
        server.start()
        server
    }

    /**
     * Sets each of the target's properties that is named like a bean to that bean.
     */
    static void wire(target, Map beans) {
        beans.each { name, bean ->
            if (target.hasProperty(name)) {
                target[name] = bean
            }
        }
    }

    static Object convert(value, Class type) {
        if (value instanceof String && type != String && type != Object) {
            return value ? value.asType(type) : null
        }
        value
    }

    static void bind(target, Map values, List excludes = []) {
        target.metaClass.properties.each { MetaProperty mp ->
            if (values.containsKey(mp.name) && !(mp.name in excludes) && !Modifier.isStatic(mp.modifiers)
                    && mp instanceof MetaBeanProperty && mp.setter) {
                mp.setProperty(target, convert(values[mp.name], mp.type))
            }
        }
    }

    static Map params(HttpExchange ex) {
        String query = [ex.requestURI.rawQuery, ex.requestBody.getText("UTF-8")].findAll().join("&")
        query.split("&").findAll().collectEntries {
            List kv = it.split("=", 2).collect { URLDecoder.decode(it, "UTF-8") }
            [kv[0], kv.size() > 1 ? kv[1] : ""]
        }
    }

    @Override
    void handle(HttpExchange ex) {
        def m = ex.requestURI.path =~ '^/(\\w+)/(\\w+)/(\\w+)(?:/([^/]+))?/?$'
        Class cls = m.matches() ? controllers[m.group(2)] : null
        Method action = cls && cls.namespace == m.group(1) ? cls.methods.find { it.name == m.group(3) && it.declaringClass == cls } : null
        int status = 200
        String type = "text/html;charset=UTF-8"
        String text = ""
        if (!action) {
            status = 404
            text = "Not found"
        } else {
            def controller = cls.newInstance()
            wire(controller, beans)
            controller.params = params(ex)
            if (m.group(4)) {
                controller.params.id = m.group(4)
            }
            controller.request = ex
            controller.response = ex
            def model = null
            Throwable failure = null
            new TransactionTemplate(transactionManager).execute({ st ->
                try {
                    Object[] args = action.parameters.collect {
                        if (it.type in [Long, Integer, String]) {
                            return convert(controller.params[it.name], it.type)
                        }
                        def cmd = it.type.newInstance()
                        bind(cmd, controller.params)
                        cmd
                    }
                    model = action.invoke(controller, args)
                } catch (InvocationTargetException e) {
                    failure = e.cause
                    st.setRollbackOnly()
                }
            } as TransactionCallback)
            URL view = getClass().getResource("/views/${m.group(1)}/${m.group(2)}/${m.group(3)}.gsp")
            if (controller.renderedText != null) {
                type = "application/json;charset=UTF-8"
                text = controller.renderedText
            } else if (failure) {
                logger.error("${ex.requestURI} failed", failure)
                status = 500
                text = failure.toString()
            } else if (view && (model == null || model instanceof Map)) {
                text = new SimpleTemplateEngine().createTemplate(view).make([params: controller.params] + (model ?: [:])).toString()
            }
        }
        byte[] body = text.getBytes("UTF-8")
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.length ?: -1)
        ex.responseBody.withStream { it.write(body) }
    }
}
