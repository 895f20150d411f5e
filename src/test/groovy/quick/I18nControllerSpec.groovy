/*
 * Drives the text management pages over HTTP and checks the i18n rows, the list columns built from
 * the sys.i18n setting and the cached lookups. Before each feature the table is emptied with raw
 * SQL and syncUpdate is called, so cached texts follow the empty table.
 */
package quick

import com.xst.golddata.utils.I18nUtils
import spock.lang.Specification

class I18nControllerSpec extends Specification {

    def setup() {
        TestApp.sql().with {
            execute("delete from i18n")
            close()
        }
        TestApp.get("i18n/syncUpdate")
    }

    Map update(String code, String formJson) {
        TestApp.post("i18n/update", [code: code, formJson: formJson])
    }

    /**
     * Rows are sorted by locale ascending; MariaDB sorts null first, so the default text leads.
     */
    List rows(String code) {
        TestApp.sql().rows("select locale, content from i18n where code = ? order by locale", [code])
    }

    def "add saves a bare code once; a blank code is an error"() {
        expect:
        TestApp.json("i18n/add?code=hello").code == "ok"
        rows("hello") == [[locale: null, content: null]]
        TestApp.json("i18n/add?code=hello").code == "duplicated"
        TestApp.json("i18n/add?code=").code == "error"
        TestApp.sql().firstRow("select count(*) c from i18n").c == 1
    }

    def "update trims each locale's text, blanks become null, and list shows one value a column"() {
        given:
        TestApp.get("i18n/add?code=hello")

        when:
        Map answer = update("hello", '{"default":" Hi ","zh":"Ni hao","en":""}')
        Map page = TestApp.json("i18n/list?iDisplayStart=0&iDisplayLength=10")

        then:
        answer.code == "ok"
        rows("hello") == [[locale: null, content: "Hi"], [locale: "en", content: null], [locale: "zh", content: "Ni hao"]]
        page.columns*.locale2 == ["default", "en", "zh"]
        page.aaData == [[code: "hello", default: "Hi", en: null, zh: "Ni hao", mData: "Ni hao"]]
    }

    def "an empty locale in the setting adds no column"() {
        given:
        Map settings = TestApp.app.beans.settingService.settings
        // An entry that is empty after trimming must add no column; the shared settings map is
        // restored in cleanup for later features.
        settings["sys.i18n"] = "en, "

        expect:
        TestApp.json("i18n/list").columns*.locale2 == ["default", "en"]
        !TestApp.get("i18n/index").contains("<th>goldsite.i18n.</th>")

        cleanup:
        settings["sys.i18n"] = "en,zh"
    }

    def "list counts and pages distinct codes and finds the keyword in code or content"() {
        given:
        ["a1", "a2", "b1"].each { TestApp.get("i18n/add?code=$it") }
        update("a1", '{"default":"x","zh":"y"}')
        update("b1", '{"zh":"Ni"}')

        expect:
        with(TestApp.json("i18n/list?iDisplayStart=1&iDisplayLength=1")) { iTotalRecords == 3 && aaData.size() == 1 }
        TestApp.json("i18n/list?keyword=Ni").aaData*.code == ["b1"]
        // Matches only codes a1 and a2, since no content holds an a.
        TestApp.json("i18n/list?keyword=a").iTotalRecords == 2
    }

    def "del removes every row of a code"() {
        given:
        TestApp.get("i18n/add?code=hello")
        update("hello", '{"zh":"Ni hao"}')

        expect:
        TestApp.json("i18n/del?code=hello").code == "ok"
        rows("hello") == []
    }

    def "syncUpdate makes new texts show in lookups and in index's column titles"() {
        given:
        TestApp.get("i18n/add?code=goldsite.i18n.en")
        update("goldsite.i18n.en", '{"default":"English"}')

        expect:
        TestApp.get("i18n/index").contains("<th>en(en)</th>")
        TestApp.json("i18n/syncUpdate").code == "ok"
        I18nUtils.getMessage("goldsite.i18n.en", "en") == "English"
        TestApp.get("i18n/index").contains("<th>en(English)</th><th>zh(zh)</th>")
    }
}
