/*
 * Checks TableService against a real table. Each feature rebuilds ts_item with three rows: apple
 * with qty 1 and a null note, banana with qty 5 and an empty note, and cherry with qty 9 and note
 * red. Each operator can then be told apart by the names it returns. The features cover schema
 * lookups, criteria filtering, paged and sorted row queries, plain SQL, writes and value
 * conversion. Helpers build a criterion map and read names from the first page of ten.
 */
package quick

import com.xst.golddata.command.BaseCommand
import com.xst.golddata.command.Pageable
import com.xst.golddata.model.FieldEditor
import com.xst.golddata.page.PageBean
import com.xst.golddata.vo.SqlOpVO
import spock.lang.Shared
import spock.lang.Specification

class TableServiceSpec extends Specification {

    @Shared
    TableService service = TestApp.app.beans.tableService

    def setup() {
        TestApp.sql().with {
            // Dropped and recreated so ids restart at 1, which the id lookups and exclusion lists
            // below rely on.
            execute("drop table if exists ts_item")
            execute("""create table ts_item (id bigint auto_increment primary key,
                name varchar(50) comment 'Name:the name', qty int, created datetime, note varchar(50) null)""")
            [["apple", 1, "2026-01-01 10:00:00", null], ["banana", 5, "2026-02-01 10:00:00", ""],
             ["cherry", 9, "2026-03-01 10:00:00", "red"]].each {
                executeInsert("insert into ts_item(name, qty, created, note) values (?, ?, ?, ?)", it)
            }
            close()
        }
    }

    Pageable page(int first = 0, int size = 10) {
        new Pageable(first: first, size: size, needCount: true)
    }

    List names(List criList) {
        service.rows(criList, "ts_item", page()).rows*.name
    }

    /**
     * opVal is the operator's value as a string; logTypeVal joins this criterion with the next.
     */
    Map cri(String field, SqlOpVO op, val0, val1 = null, String log = "and") {
        [check: true, fieldVal: field, opVal: op.value + "", val0: val0, val1: val1, logTypeVal: log]
    }

    def "schema calls: tables, fields, id field and count"() {
        when:
        PageBean tables = service.listTables(new BaseCommand(iDisplayStart: 0, iDisplayLength: 1), "ts_")
        List fields = service.listTableFields("ts_item")

        then:
        tables.totalCount == 1 && tables.list == ["ts_item"]
        fields*.field == ["id", "name", "qty", "created", "note"]
        // The label is the column comment's text before the colon and remarks the whole comment;
        // qty has no comment, so its label is its name.
        fields.find { it.field == "name" }.subMap("label", "remarks", "type", "colType") ==
                [label: "Name", remarks: "Name:the name", type: 2, colType: "String"]
        fields.find { it.field == "qty" }.label == "qty"
        // Type is 2 for the varchar columns and 1 for the int, bigint and datetime ones.
        fields*.type == [1, 2, 1, 1, 2]
        service.getIdField("ts_item").field == "id"
        service.count("ts_item") == 3
    }

    def "listTables pages within bounds"() {
        expect:
        service.listTables(new BaseCommand(iDisplayStart: start, iDisplayLength: 2), "ts_item").list == list

        where:
        start | list
        0     | ["ts_item"]
        // With one matching table, starting at row 1 yields an empty page, not an error.
        1     | []
    }

    def "every operator family selects exactly its rows"() {
        // Between is inclusive, so qty 9 is kept. Blank matches only the empty note, not the null
        // one, while not-null keeps the empty note. The datetime range takes plain day strings as
        // bounds.
        expect:
        names([cri(field, op, val0, val1)]) == expected

        where:
        field  | op                           | val0         | val1         | expected
        "name" | SqlOpVO.CONTAINS             | "an"         | null         | ["banana"]
        "name" | SqlOpVO.NOT_CONTAINS         | "an"         | null         | ["apple", "cherry"]
        "name" | SqlOpVO.IS_EQUAL_TO          | "apple"      | null         | ["apple"]
        "name" | SqlOpVO.IS_NOT_EQUAL_TO      | "apple"      | null         | ["banana", "cherry"]
        "name" | SqlOpVO.BEGIN_WITH           | "ch"         | null         | ["cherry"]
        "name" | SqlOpVO.END_WITH             | "na"         | null         | ["banana"]
        "qty"  | SqlOpVO.IS_BETWEEN           | 2            | 9            | ["banana", "cherry"]
        "qty"  | SqlOpVO.IS_NOT_BETWEEN       | 2            | 9            | ["apple"]
        "note" | SqlOpVO.IS_BLANK             | null         | null         | ["banana"]
        "note" | SqlOpVO.IS_NOT_BLANK         | null         | null         | ["cherry"]
        "note" | SqlOpVO.IS_NULL              | null         | null         | ["apple"]
        "note" | SqlOpVO.IS_NOT_NULL          | null         | null         | ["banana", "cherry"]
        "qty"  | SqlOpVO.GREATER_THAN         | 5            | null         | ["cherry"]
        "qty"  | SqlOpVO.GREATER_THAN_OR_EQUAL| 5            | null         | ["banana", "cherry"]
        "qty"  | SqlOpVO.LESS_THAN            | 5            | null         | ["apple"]
        "qty"  | SqlOpVO.LESS_THAN_OR_EQUAL   | 5            | null         | ["apple", "banana"]
        "created" | SqlOpVO.IS_BETWEEN        | "2026-01-15" | "2026-02-15" | ["banana"]
    }

    def "criteria join by and/or, blank-or-null stays one condition, a null value is left out"() {
        expect:
        names([cri("note", SqlOpVO.IS_BLANK_OR_NULL, null), cri("qty", SqlOpVO.GREATER_THAN, 1)]) == ["banana"]
        names([cri("name", SqlOpVO.IS_EQUAL_TO, "apple", null, "or"), cri("name", SqlOpVO.IS_EQUAL_TO, "cherry")]) == ["apple", "cherry"]
        // A criterion whose value is null is dropped, leaving only qty < 9.
        names([cri("name", SqlOpVO.IS_EQUAL_TO, null), cri("qty", SqlOpVO.LESS_THAN, 9)]) == ["apple", "banana"]
        names([cri("name", SqlOpVO.IS_EQUAL_TO, "apple", null, "any"), cri("qty", SqlOpVO.LESS_THAN, 5)]) == ["apple"]
        // An unchecked criterion is ignored, so every row comes back.
        names([[check: false, fieldVal: "name", opVal: "3", val0: "apple"]]) == ["apple", "banana", "cherry"]
        // The second use of a field gets a numbered parameter name so the two values don't clash.
        service.buildSql([cri("name", SqlOpVO.IS_EQUAL_TO, "a", null, "or"), cri("name", SqlOpVO.CONTAINS, "b")], "ts_item") ==
                "name = :name or name like :name1"
    }

    def "rows pages with a count, sorts, hides columns and leaves out ids"() {
        when:
        Map ret = service.rows("ts_item", "qty > :q", [q: 0], page(1, 1), "qty desc", ["note"], [3])

        then:
        ret.totalCount == 2
        // created is compared with itself, so only the other columns are checked.
        ret.rows == [[id: 1, name: "apple", qty: 1, created: ret.rows[0].created]]
        ret.columns == ["id", "name", "qty", "created", "note"]
        // Apple matches the or yet is left out by the id list, so the where text is grouped before
        // the exclusion is added.
        service.rows("ts_item", "qty > 0 or qty < 0", [:], page(), "", [], [1]).rows*.name == ["banana", "cherry"]
        service.rows("ts_item", "", [:], page(), [qty: "desc"]).rows*.name == ["cherry", "banana", "apple"]
        service.rows("ts_item", "qty > :q", [q: 1], null, "").rows*.name == ["banana", "cherry"]
    }

    def "single rows, lists and plain SQL"() {
        expect:
        service.oneRow("ts_item", "qty > :q", [q: 1], [qty: "asc"]).row.name == "banana"
        service.oneRow("ts_item", "", [:], "", ["note"]).row.keySet() == ["id", "name", "qty", "created"] as Set
        service.getRow("ts_item", 2).name == "banana"
        service.getRow("ts_item", "name", "cherry").id == 3
        service.getList("ts_item", [1, 3])*.name == ["apple", "cherry"]
        service.getList("ts_item", [1], ["qty"])[0].keySet() == ["id", "name", "created", "note"] as Set
        // The offset counts from zero, so 2 is the third row and 3 runs past the end.
        service.getRowByOffset("ts_item", 2).name == "cherry"
        service.getRowByOffset("ts_item", 3) == null
        service.rows("ts_item", "qty", 5)*.name == ["banana"]
        service.rows("ts_item", "qty", 5, page()).list*.name == ["banana"]
        // Plain SQL with positional parameters; the page starts at row 1 of the two matches.
        with(service.rows("select * from ts_item where qty > ?", [1], page(1, 1))) {
            totalCount == 2 && list*.name == ["cherry"]
        }
        service.count("select * from ts_item where qty > ?", [1]) == 2
    }

    def "insert, update and delete"() {
        when:
        def id = service.insertOrUpdate("ts_item", [name: "date", qty: service.getConvertVal("4", "Integer")])
        // Only the given fields change, so qty keeps the 4 from the insert.
        service.insertOrUpdate("ts_item", [id: id, name: "dates"])
        service.updateRow("ts_item", "name", "apple", [qty: 2])
        service.updateRowById("ts_item", 2, [note: "yellow"])

        then:
        service.getRow("ts_item", id).subMap("name", "qty") == [name: "dates", qty: 4]
        service.getRow("ts_item", 1).qty == 2
        service.getRow("ts_item", 2).note == "yellow"

        when:
        service.deleteRowById("ts_item", 1)
        service.deleteRowByIds("ts_item", [2, 3])
        service.deleteRowByField("ts_item", "name", "dates")

        then:
        service.count("ts_item") == 0
    }

    def "getConvertVal turns form strings into column values"() {
        expect:
        service.getConvertVal(val, type) == expected

        where:
        val                   | type        | expected
        "2026-01-02 03:04:05" | "Timestamp" | Date.parse("yyyy-MM-dd HH:mm:ss", "2026-01-02 03:04:05")
        "2026-01-02"          | "Timestamp" | Date.parse("yyyy-MM-dd", "2026-01-02")
        "bad"                 | "Timestamp" | null
        "true"                | "Boolean"   | true
        "7"                   | "Long"      | 7L
        "1.5"                 | "Float"     | 1.5f
        "2.5"                 | "Double"    | 2.5d
        "03:04:05"            | "Time"      | java.sql.Time.valueOf("03:04:05")
        ""                    | "Integer"   | null
        ""                    | "String"    | ""
    }

    def "getConvertVal decodes Base64 for blobs"() {
        expect:
        service.getConvertVal("aGk=", "byte[]") == "hi".bytes
    }

    def "listOpts reads value@@@label lines"() {
        given:
        FieldEditor.withNewTransaction {
            FieldEditor.executeUpdate("delete from FieldEditor")
            // The blank line is skipped; a line with no @@@ uses its value as the label too.
            new FieldEditor(tableName: "ts_item", field: "qty", opt: "1@@@One\n\n5").save(flush: true)
        }

        expect:
        FieldEditor.withNewSession {
            service.listOpts("ts_item", "qty") == [[val: "1", label: "One"], [val: "5", label: "5"]] &&
                    service.listOpts("ts_item", "name") == []
        }
    }
}
