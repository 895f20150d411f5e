/*
 * Stands in for the controller part that Grails adds to each controller (grails-plugin-controllers
 * and grails-web-databinding, not served): params, render and bindData, with the request's
 * exchange as request and response. grails.web.Dispatcher fills and reads them.
 */
package grails.artefact

import com.sun.net.httpserver.HttpExchange
import grails.converters.JSON
import grails.web.Dispatcher

trait Controller {

    Map params = [:]

    HttpExchange request

    HttpExchange response

    String renderedText

    void render(JSON json) {
        renderedText = json.toString()
    }

    /**
     * Copies the source's properties onto the target's properties of the same name, but for the
     * excluded ones.
     */
    void bindData(target, source, List excludes) {
        Dispatcher.bind(target, source.properties, excludes)
    }
}
