/*
 * Starts the program once, on first use of the class, and gives specs raw SQL on its data source
 * plus GET and form POST helpers for its /mana/ pages on the bound port.
 */
package quick

import groovy.json.JsonSlurper
import groovy.sql.Sql

/**
 * The program, started once for all specs on the test database, and its HTTP layer.
 */
class TestApp {

    static Application app = Application.start()

    static Sql sql() {
        new Sql(app.datastore.dataSource)
    }

    static String get(String path) {
        new URL("http://localhost:${app.server.address.port}/mana/$path").text
    }

    static Object json(String path) {
        new JsonSlurper().parseText(get(path))
    }

    static Object post(String path, Map form) {
        HttpURLConnection conn = new URL("http://localhost:${app.server.address.port}/mana/$path").openConnection()
        conn.doOutput = true
        // Values are URL-encoded and keys are sent as they are; the answer must be JSON.
        conn.outputStream.withWriter { w -> w << form.collect { k, v -> k + "=" + URLEncoder.encode(v as String, "UTF-8") }.join("&") }
        new JsonSlurper().parseText(conn.inputStream.text)
    }
}
