/*
 * Drives the handle management pages over HTTP against the running program. It checks the JSON
 * answers and the state they leave: database rows, the in-memory url map of enabled handles and
 * the handle triggers on the scheduler. Each feature starts from an empty handle table, creates
 * handles through add and reads them back through list.
 */
package quick

import com.sun.net.httpserver.HttpServer
import com.xst.golddata.CacheManager
import spock.lang.Specification

class HandleInfoControllerSpec extends Specification {

    /**
     * Rows are removed with raw SQL before each feature so totals start at zero; the cached url
     * map is not touched here.
     */
    def setup() {
        TestApp.sql().with {
            execute("delete from handle_info")
            close()
        }
    }

    /**
     * Returns the id from the add answer; the default url ends in the name, which the filter and
     * sort features rely on.
     */
    Long add(String name, String url = "http://127.0.0.1:8099/" + name) {
        TestApp.post("handleInfo/add", [name: name, url: url]).id as Long
    }

    /**
     * Reads only the first list page, ten rows by default, so a handle beyond it comes back null.
     */
    Map row(Long id) {
        TestApp.json("handleInfo/list").aaData.find { it.id == id }
    }

    def "add saves a disabled handle; a blank name saves nothing"() {
        when:
        Long id = add("a")

        then:
        row(id).subMap("name", "url", "status", "cron", "nextFireTime") ==
                [name: "a", url: "http://127.0.0.1:8099/a", status: 0, cron: null, nextFireTime: null]
        TestApp.post("handleInfo/add", [name: " ", url: "http://x"]).code == "error"
        TestApp.json("handleInfo/list").iTotalRecords == 1
    }

    def "list filters by substrings, pages and sorts"() {
        given:
        ["xabc", "abd", "zzz"].each { add(it) }

        expect:
        with(TestApp.json("handleInfo/list?name=ab&iDisplayStart=1&iDisplayLength=1&sEcho=3")) {
            sEcho == "3" && iTotalRecords == 2 && iTotalDisplayRecords == 2 && aaData.size() == 1
        }
        TestApp.json("handleInfo/list?url=zz").aaData*.name == ["zzz"]
        // Column 1 is bound to url, and descending urls end in zzz, xabc, abd, which fixes the
        // expected order.
        TestApp.json("handleInfo/list?mDataProp_1=url&iSortCol_0=1&sSortDir_0=desc").aaData*.name == ["zzz", "xabc", "abd"]
    }

    def "sorting on statusLabel sorts by status"() {
        given:
        Long first = add("b")
        add("a")
        // Only b is enabled, so a descending status sort puts its 1 before a's 0.
        TestApp.get("handleInfo/updateStatus?id=$first")

        expect:
        TestApp.json("handleInfo/list?mDataProp_3=statusLabel&iSortCol_0=3&sSortDir_0=desc").aaData*.name == ["b", "a"]
    }

    def "update_page shows the record; update changes name and url but not status"() {
        given:
        Long id = add("a")
        TestApp.get("handleInfo/updateStatus?id=$id")

        expect:
        TestApp.get("handleInfo/update_page/$id").contains('value="http://127.0.0.1:8099/a"')
        // The posted status 0 is ignored; the handle stays enabled, so the url map picks up the
        // new url at once.
        TestApp.post("handleInfo/update", [id: id, name: "b", url: "http://b", status: 0]).code == "ok"
        row(id).subMap("name", "url", "status") == [name: "b", url: "http://b", status: 1]
        CacheManager.handleUrlMap[id] == "http://b"
        TestApp.post("handleInfo/update", [id: id, name: "", url: "http://c"]).code == "error"
        row(id).name == "b"
    }

    def "updateStatus flips the status both ways and the url map follows"() {
        given:
        Long id = add("a")

        expect:
        TestApp.json("handleInfo/updateStatus?id=$id").code == "ok"
        row(id).status == 1 && CacheManager.handleUrlMap[id] == "http://127.0.0.1:8099/a"
        TestApp.json("handleInfo/updateStatus?id=$id").code == "ok"
        // A disabled handle's id leaves the map, so a timer fired for it requests nothing.
        row(id).status == 0 && !CacheManager.handleUrlMap.containsKey(id)
    }

    def "del removes the record and its triggers"() {
        given:
        Long id = add("a")
        TestApp.get("handleInfo/setTimers?id=$id&cron=" + URLEncoder.encode("0/5 * * * * ?", "UTF-8"))

        expect:
        TestApp.json("handleInfo/del?id=$id").code == "ok"
        TestApp.json("handleInfo/list").iTotalRecords == 0
        TestApp.app.beans.schedulerService.getSpiderTriggers(id) == []
    }

    def "validCron sums up a valid cron, flags an invalid one and answers nothing without one"() {
        expect:
        with(TestApp.json("handleInfo/validCron?cron=" + URLEncoder.encode("0 0/5 * * * ?", "UTF-8"))) {
            // The cron fires every fifth minute, so the next time always has zero seconds.
            summary.contains("minutes: 0,5,10") && nextTime ==~ /\d{4}-\d\d-\d\d \d\d:\d\d:00/
        }
        TestApp.json("handleInfo/validCron?cron=abc").code == "cron.err"
        // These answers have an empty body, which is why they are read as text, not parsed as
        // JSON.
        TestApp.get("handleInfo/validCron") == ""
        TestApp.get("handleInfo/validCron?cron=") == ""
    }

    def "index and add_page are pages"() {
        expect:
        TestApp.get("handleInfo/index").contains('href="add_page"')
        TestApp.get("handleInfo/add_page").contains('action="add"')
    }

    def "setTimers schedules one trigger that list shows; an empty or invalid cron unschedules"() {
        given:
        Long id = add("a")
        String cron = URLEncoder.encode("0/5 * * * * ?", "UTF-8")

        when:
        TestApp.json("handleInfo/setTimers?id=$id&cron=$cron")
        // Setting the same cron twice must still leave one trigger; the next fire time of a
        // five-second cron falls within five seconds.
        Map answer = TestApp.json("handleInfo/setTimers?id=$id&cron=$cron")
        Date next = Date.parse("yyyy-MM-dd HH:mm:ss", row(id).nextFireTime)

        then:
        answer.code == "ok"
        row(id).cron == "0/5 * * * * ?"
        TestApp.app.beans.schedulerService.getSpiderTriggers(id).size() == 1
        next.time - System.currentTimeMillis() < 5000L

        expect:
        TestApp.json("handleInfo/setTimers?id=$id&cron=$badCron").code == "ok"
        row(id).cron == badCron && row(id).nextFireTime == null

        where:
        badCron << ["", "abc"]
    }

    def "a fired timer requests an enabled handle's url and skips a disabled one"() {
        given:
        List paths = [].asSynchronized()
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> paths << ex.requestURI.path; ex.sendResponseHeaders(204, -1); ex.close() }
        server.start()
        String base = "http://127.0.0.1:${server.address.port}"
        Long on = add("on", base + "/on")
        Long off = add("off", base + "/off")
        TestApp.get("handleInfo/updateStatus?id=$on")
        String cron = URLEncoder.encode("* * * * * ?", "UTF-8")
        [on, off].each { TestApp.get("handleInfo/setTimers?id=$it&cron=$cron") }

        when:
        for (int i = 0; i < 50 && !paths; i++) {
            // Polls up to 50 times 100 ms for the first request.
            sleep(100)
        }
        // Then waits 1.5 s more so the off handle's every-second trigger has had time to fire.
        sleep(1500)
        [on, off].each { TestApp.get("handleInfo/setTimers?id=$it&cron=") }
        server.stop(0)

        then:
        paths && paths.every { it == "/on" }
    }
}
