/*
 * Provides generic access to the tables of one JDBC DataSource: it discovers table names and
 * column metadata with SchemaCrawler, keeps them in two Guava loading caches, and issues SQL
 * through groovy.sql.Sql for counting, paging, single-row lookups, inserts, updates and deletes.
 * Column metadata from tableFieldsCache drives the rest: getIdField picks the primary-key column
 * from it, and buildSql and the criteria form of rows match each criterion map to a column and
 * call where to build one condition. Each query method opens its own Sql on dataSource and closes
 * it in a finally block, so no connection is shared between calls. dataSource must be assigned
 * before any cache load or query runs.
 */
package quick

import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.xst.golddata.command.BaseCommand
import com.xst.golddata.command.Pageable
import com.xst.golddata.model.FieldEditor
import com.xst.golddata.page.PageBean
import com.xst.golddata.vo.SqlOpVO

import grails.artefact.Artefact

import groovy.sql.Sql

import java.sql.Connection
import java.sql.Time
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

import javax.sql.DataSource

import org.apache.commons.lang3.StringUtils
import org.apache.commons.net.util.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import schemacrawler.schema.Catalog
import schemacrawler.schema.Table
import schemacrawler.schemacrawler.ExcludeAll
import schemacrawler.schemacrawler.RegularExpressionInclusionRule
import schemacrawler.schemacrawler.SchemaCrawlerOptions
import schemacrawler.schemacrawler.SchemaInfoLevel
import schemacrawler.schemacrawler.SchemaInfoLevelBuilder
import schemacrawler.utility.SchemaCrawlerUtility

@Artefact("Service")
class TableService {

    Logger logger = LoggerFactory.getLogger(TableService)
    /**
     * Source of every connection, both for the two cache loaders and for each Sql opened by the
     * query methods.
     */
    DataSource dataSource

    /**
     * Label is the trimmed text before the first colon of the column remarks, e.g. "User name:
     * login id" gives "User name"; remarks without a colon give the whole trimmed text. Null or
     * empty remarks fall back to the column name, but whitespace-only remarks are truthy and give
     * "".
     */
    static String getLabel(String remarks, String name) {
        String label = null

        if (remarks) {
            if (remarks.indexOf(":") > -1) {
                label = remarks.split("\\:")[0].trim()
            } else {
                label = remarks.trim()
            }
        } else {
            label = name
        }
        return label
    }

    /**
     * Turns request text into a Java value for colType, which is the simple class name stored by
     * tableFieldsCache (e.g. 'Timestamp', 'Long'). Types not listed in the switch keep the string
     * unchanged. Blank input becomes null for every type except 'String', where the original text,
     * empty or not, is returned.
     */
    def getConvertVal(String val, colType) {
        def newVal = val
        if (StringUtils.isNotBlank(newVal)) {
            switch (colType) {
                case 'Timestamp':
                    def d = null
                    try {
                        // The full date-time pattern is tried first; a date-only value fails it
                        // and is parsed by the second pattern at midnight. If both fail only a
                        // warning is logged and the result is null rather than an exception.
                        d = Date.parse("yyyy-MM-dd HH:mm:ss", newVal)
                    } catch (Exception e) {
                        try {
                            d = Date.parse("yyyy-MM-dd", newVal)
                        } catch (Exception e2) {
                            logger.warn("Error to convert date {},cause:{}", newVal, e2.getMessage())
                        }
                    }
                    newVal = d
                    break
                case 'Boolean':
                    // parseBoolean never throws: "true" in any letter case gives true and any
                    // other text gives false.
                    newVal = Boolean.parseBoolean(newVal)
                    break
                // The numeric constructors throw NumberFormatException on non-numeric text such as
                // "12a", and that exception reaches the caller.
                case 'Long':
                    newVal = new Long(newVal)
                    break
                case 'Integer':
                    newVal = new Integer(newVal)
                    break
                case 'Float':
                    newVal = new Float(newVal)
                    break
                case 'Double':
                    newVal = new Double(newVal)
                    break
                case 'Blob':
                case 'byte[]':
                    // Blob and byte[] columns expect Base64 text and receive the decoded byte
                    // array.
                    newVal = Base64.decodeBase64(newVal)
                    break
                case "Time":
                    // Requires exactly HH:mm:ss, e.g. "08:30:00"; "8:30" throws
                    // DateTimeParseException.
                    newVal = Time.valueOf(LocalTime.parse(newVal, DateTimeFormatter.ofPattern("HH:mm:ss")))
                    break
            }
        } else {
            // Blank input for a String column keeps the blank text so an empty string can be
            // stored; other types get null.
            if (!"String".equals(colType)) {
                newVal = null
            }
        }
        newVal
    }

    /**
     * Keyed by table name, holds up to 100 column lists for 5 minutes after load. Each entry is a
     * map with label, remarks, field, pkey, colType, parentField and type; listTableFields
     * refreshes the entry on every read, so callers through it see freshly crawled metadata.
     */
    LoadingCache<String, List<Map>> tableFieldsCache = CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build(
            new CacheLoader<String, List<Map>>() {
                @Override
                List<Map> load(String table) throws Exception {
                    Connection conn = null
                    try {
                        // A connection is taken per load and released in the finally block, even
                        // when crawling fails.
                        conn = dataSource.getConnection()

                        SchemaCrawlerOptions options = new SchemaCrawlerOptions()
                        // Minimum detail plus table columns and their data types, which the column
                        // loop below reads.
                        SchemaInfoLevel schemaInfoLevel = SchemaInfoLevelBuilder.minimum()
                        schemaInfoLevel.setRetrieveColumnDataTypes(true)
                        schemaInfoLevel.setRetrieveTableColumns(true)
                        options.setSchemaInfoLevel(schemaInfoLevel)
                        options.setRoutineInclusionRule(new ExcludeAll())
                        // The schema rule is the connection's catalog name and the table rule is
                        // "<catalog>.<table>", both read as regular expressions, so a table name
                        // containing regex characters can match more than one table.
                        options.setSchemaInclusionRule(new RegularExpressionInclusionRule(conn.getCatalog()))
                        options.setTableInclusionRule(new RegularExpressionInclusionRule(conn.getCatalog() + "\\." + table))

                        final Catalog catalog = SchemaCrawlerUtility.getCatalog(conn, options)

                        List fields = []
                        // For each schema that has a matching table, only its first table
                        // contributes columns; with a single matching schema this is just the
                        // requested table, and no match gives an empty list.
                        catalog.getSchemas().each {
                            def tables = catalog.getTables(it)
                            if (!tables.isEmpty()) {
                                Table t = tables.first()
                                t.columns.each { col ->
                                    def item = [:]
                                    item.label = getLabel(col.remarks, col.name)
                                    item.remarks = col.remarks
                                    item.field = col.name
                                    // pkey is 1 for primary-key columns and 0 otherwise;
                                    // getIdField looks for the first 1.
                                    item.pkey = col.partOfPrimaryKey ? 1 : 0
                                    // Simple name of the Java class the SQL type maps to, e.g.
                                    // VARCHAR gives "String" and BIGINT gives "Long"; these names
                                    // are the cases getConvertVal switches on.
                                    item.colType = col.type.javaSqlTypeMappedClass.simpleName
                                    item.parentField = null
                                    // string columns get type 2, all others type 1
                                    if ("String".equals(item.colType)) {
                                        item.type = 2
                                    } else {
                                        item.type = 1
                                    }

                                    fields << item
                                }
                            }
                        }
                        return fields
                    }
                    finally {
                        if (conn != null) {
                            conn.close()
                        }
                    }
                }
            })

    /**
     * The loader ignores ruleId and listTables uses the key 0, so in practice one entry holds all
     * table names of the current catalog and is reloaded after one minute.
     */
    LoadingCache<Long, List<String>> tableCache = CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build(
            new CacheLoader<Long, List<String>>() {
                @Override
                List<String> load(Long ruleId) throws Exception {
                    Connection conn = null
                    List list = []
                    try {
                        conn = dataSource.getConnection()

                        SchemaCrawlerOptions options = new SchemaCrawlerOptions()
                        // Minimum detail is enough here because only table names are read.
                        options.setSchemaInfoLevel(SchemaInfoLevelBuilder.minimum())

                        options.setRoutineInclusionRule(new ExcludeAll())
                        options.setSchemaInclusionRule(new RegularExpressionInclusionRule(conn.getCatalog()))
                        // skips tables whose name starts with "$
                        options.setTableInclusionRule({ tableFullName ->
                            return !tableFullName.startsWith(conn.getCatalog() + ".\"\$")
                        })

                        final Catalog catalog = SchemaCrawlerUtility.getCatalog(conn, options)

                        catalog.getSchemas().each {
                            // Only schemas whose catalog equals the connection's catalog
                            // contribute; names are appended in crawler order without sorting.
                            if (it.catalogName.equals(conn.getCatalog())) {
                                def tables = catalog.getTables(it)
                                tables.each {
                                    list << it.name
                                }
                            }
                        }
                        return list
                    }
                    finally {
                        if (conn != null) {
                            conn.close()
                        }
                    }
                }
            })

    /**
     * Filters the cached table names by a case-sensitive substring, then slices one page. A null
     * or empty keyword skips filtering. totalCount is the filtered size, so it is reported even
     * when the page is empty.
     */
    Object listTables(BaseCommand cmd, String keyword) {
        List list = []
        def tables = tableCache.get(0l)
        if (keyword != null && !"".equals(keyword)) {
            List subList = []
            tables.each {
                if (it.contains(keyword)) {
                    subList.add(it)
                }
            }

            tables = subList
        }

        int totalCount = tables.size()
        // If pageFirst is at or past the end, list stays empty.
        if (totalCount > cmd.pageFirst()) {

            // A full page fits when the total reaches pageFirst + pageSize; otherwise the slice
            // ends at the last table. E.g. 25 tables, pageFirst 20, pageSize 10: 25 < 30, so names
            // 20..24, five in all.
            if (totalCount >= cmd.pageFirst() + cmd.pageSize()) {
                tables[cmd.pageFirst()..(cmd.pageFirst() + cmd.pageSize() - 1)].each {
                    list << it
                }
            } else {
                tables[cmd.pageFirst()..(totalCount - 1)].each {
                    list << it
                }
            }

        }

        // The page bean carries the filtered total, not the number of names returned.
        return new PageBean(cmd.asPageable(), totalCount, list)
    }

    /**
     * refresh reloads the entry before get, so each call crawls the schema again instead of
     * relying on the 5-minute expiry; every method that goes through getIdField pays that cost.
     */
    Object listTableFields(String table) {
        tableFieldsCache.refresh(table)
        tableFieldsCache.get(table)
    }

    /**
     * The table name is placed directly into the SQL text; the count is read from the single
     * returned row's "count" column.
     */
    Object count(String table) {
        def str = "select count(1) as count FROM  ${table}".toString()
        Sql sql = new Sql(dataSource)
        try {
            return sql.firstRow(str).get("count")
        } finally {
            sql.close()
        }

    }


    /**
     * Returns the first primary-key column map in column order, so for a composite key only one
     * column is used. With no primary key the result is null, and the callers below read .field
     * from it directly.
     */
    Object getIdField(String table) {
        List list = listTableFields(table)
        list.find({ it.pkey == 1 })
    }

    // builds one condition; parameter names carry the field's occurrence number
    Object where(SqlOpVO op, int occurrence, Map field, Map cri, boolean checkNull) {
        String suffix = ""
        if (occurrence != 0) {
            suffix = occurrence + ""
        }
        // The connective belongs to this condition and is later placed between it and the next
        // one.
        Map wh = [where: null, val: [:], log: ('or'.equalsIgnoreCase(cri.logTypeVal as String) ? 'or' : 'and')]
        switch (op) {
            // E.g. CONTAINS on column name with val0 "ab" gives "name like :name" bound to "%ab%".
            // With checkNull false a null val0 becomes "%%", which matches any non-null value.
            case SqlOpVO.CONTAINS:
                if (checkNull && cri.val0 == null) {
                } else {
                    wh.where = "${field.field} like :${field.field}${suffix}"
                    wh.val["${field.field}${suffix}"] = "%" + (cri.val0 ?: '') + "%"
                }
                break
            case SqlOpVO.NOT_CONTAINS:
                if (checkNull && cri.val0 == null) {

                } else {
                    wh.where = "${field.field} not like :${field.field}${suffix}"
                    wh.val["${field.field}${suffix}"] = "%" + (cri.val0 ?: '') + "%"
                }
                break
            case SqlOpVO.IS_EQUAL_TO:
                if (checkNull && cri.val0 == null) {
                } else {
                    wh.where = "${field.field} = :${field.field}${suffix}"
                    wh.val["${field.field}${suffix}"] = cri.val0
                }
                break
            case SqlOpVO.IS_NOT_EQUAL_TO:
                if (checkNull && cri.val0 == null) {
                } else {
                    wh.where = "${field.field} != :${field.field}${suffix}"
                    wh.val["${field.field}${suffix}"] = cri.val0
                }
                break
            case SqlOpVO.BEGIN_WITH:
                if (checkNull && cri.val0 == null) {
                } else {
                    wh.where = "${field.field} like :${field.field}${suffix}"
                    // toString binds a plain String rather than a GString to the parameter.
                    wh.val["${field.field}${suffix}"] = "${cri.val0}%".toString()
                }
                break
            case SqlOpVO.END_WITH:
                if (checkNull && cri.val0 == null) {
                } else {
                    wh.where = "${field.field} like :${field.field}${suffix}"
                    wh.val["${field.field}${suffix}"] = "%${cri.val0}".toString()
                }
                break
            case SqlOpVO.IS_BETWEEN:
                // The between forms also treat empty strings as missing, unlike the single-value
                // forms, which only test for null.
                if (checkNull && (cri.val0 == null || "".equals(cri.val0) || cri.val1 == null || "".equals(cri.val1))) {

                } else {
                    // The range bounds append 0 and 1 after the suffix, e.g. first occurrence on
                    // price gives ":price0" and ":price1".
                    wh.where = "${field.field} between :${field.field}${suffix}0 and :${field.field}${suffix}1"
                    wh.val["${field.field}${suffix}0"] = cri.val0
                    wh.val["${field.field}${suffix}1"] = cri.val1
                }
                break
            case SqlOpVO.IS_NOT_BETWEEN:
                if (checkNull && (cri.val0 == null || "".equals(cri.val0) || cri.val1 == null || "".equals(cri.val1))) {

                } else {
                    wh.where = "${field.field} not between :${field.field}${suffix}0 and :${field.field}${suffix}1"
                    wh.val["${field.field}${suffix}0"] = cri.val0
                    wh.val["${field.field}${suffix}1"] = cri.val1
                }
                break
            // These null and blank tests use no cri values and add no parameters, so checkNull has
            // no effect on them.
            case SqlOpVO.IS_BLANK:
                wh.where = "${field.field} = '' "
                break
            case SqlOpVO.IS_NOT_BLANK:
                wh.where = "${field.field} != '' "
                break
            case SqlOpVO.IS_NULL:
                wh.where = "${field.field} is null"
                break
            case SqlOpVO.IS_NOT_NULL:
                wh.where = "${field.field} is not null"
                break
            case SqlOpVO.IS_BLANK_OR_NULL:
                wh.where = "(${field.field} is null or ${field.field} = '')"
                break
            // Comparison operators ignore checkNull and bind val0 even when it is null.
            case SqlOpVO.GREATER_THAN:
                wh.where = "${field.field} > :${field.field}${suffix}"
                wh.val["${field.field}${suffix}"] = cri.val0
                break
            case SqlOpVO.GREATER_THAN_OR_EQUAL:
                wh.where = "${field.field} >= :${field.field}${suffix}"
                wh.val["${field.field}${suffix}"] = cri.val0
                break
            case SqlOpVO.LESS_THAN:
                wh.where = "${field.field} < :${field.field}${suffix}"
                wh.val["${field.field}${suffix}"] = cri.val0
                break
            case SqlOpVO.LESS_THAN_OR_EQUAL:
                wh.where = "${field.field} <= :${field.field}${suffix}"
                wh.val["${field.field}${suffix}"] = cri.val0
                break

        }

        // An empty where means the criterion is skipped by the callers.
        if (wh.where) {
            return wh
        }
        return null
    }

    /**
     * Returns only the condition text, without the "where" keyword, built with checkNull false.
     * Criteria with a falsy check or a fieldVal that names no column are skipped; an empty result
     * gives "".
     */
    Object buildSql(List criList, String table) {
        List fields = listTableFields(table)

        List ops = SqlOpVO.values()
        List ccList = []
        Map fieldCount = [:]
        criList.forEach { Map cri ->
            if (cri.check) {
                // Column match is exact and case-sensitive against the field names from
                // listTableFields.
                Map ff = fields.find({ it.field.equals(cri.fieldVal) })
                if (ff) {
                    if (fieldCount[ff.field] == null) {
                        fieldCount[ff.field] = 0
                    }

                    // opVal must equal the op's value rendered as a string.
                    SqlOpVO op = ops.find({ cri.opVal.equals(it.value + "") })
                    Map cc = where(op, fieldCount[ff.field], ff, cri, false)
                    if (cc) {
                        ccList.add(cc)
                    }
                    // The counter advances even when where returned null, so occurrence numbers
                    // follow the order of matched criteria, not of emitted conditions.
                    fieldCount[ff.field]++
                }
            }
        }
        List whereList = []
        Map param = [:]
        ccList.eachWithIndex { Map c, int idx ->
            whereList.add(c.where)
            // Each condition's own connective joins it to the next one and the last connective is
            // dropped, e.g. [a=1 with or, b=2 with and] gives "a = :a or b = :b".
            if (idx < ccList.size() - 1) {
                whereList.add(c.log)
            }
            if (c.val) {
                param.putAll(c.val)
            }
        }

        String where = ""
        if (whereList.size() > 0) {
            where = whereList.join(" ")
        }
        where
    }

    /**
     * Same criteria handling as buildSql but with checkNull true, so criteria with missing values
     * are dropped; the collected parameters and the built text go to the paged rows with no sort
     * and no hidden or excluded columns.
     */
    Map rows(List criList, String table, Pageable cmd) {
        List fields = listTableFields(table)

        List ops = SqlOpVO.values()
        List ccList = []
        Map fieldCount = [:]
        criList.forEach { Map cri ->
            if (cri.check) {
                Map ff = fields.find({ it.field.equals(cri.fieldVal) })
                if (ff) {
                    if (fieldCount[ff.field] == null) {
                        fieldCount[ff.field] = 0
                    }

                    SqlOpVO op = ops.find({ cri.opVal.equals(it.value + "") })
                    Map cc = where(op, fieldCount[ff.field], ff, cri, true)
                    if (cc) {
                        ccList.add(cc)
                    }
                    fieldCount[ff.field]++
                }
            }
        }
        List whereList = []
        Map param = [:]
        ccList.eachWithIndex { Map c, int idx ->
            whereList.add(c.where)
            if (idx < ccList.size() - 1) {
                whereList.add(c.log)
            }
            if (c.val) {
                param.putAll(c.val)
            }
        }

        String where = ""
        if (whereList.size() > 0) {
            where = whereList.join(" ")
        }

        return rows(table, where, param, cmd, "")
    }

    /**
     * Turns the sort map into "key direction" pairs, e.g. [name:'asc', id:'desc'] gives "name
     * asc,id desc"; the map's iteration order sets the sort priority.
     */
    Object rows(String table, String where, Map param, Pageable cmd, Map sortFields) {
        return rows(table, where, param, cmd, toSortString(sortFields))
    }

    private String toSortString(Map sortFields) {
        sortFields.collect { String key, String val -> key + " " + val }.join(",")
    }

    Object oneRow(String table, String where, Map param, Map sortFields) {
        return oneRow(table, where, param, toSortString(sortFields))
    }

    Object oneRow(String table, String where, Map param, String sortFields) {
        return oneRow(table, where, param, sortFields, [])
    }

    /**
     * Reads only the first matching row (Groovy Sql offsets are 1-based, so 1,1 means row one) and
     * returns [row:, columns:], with column names taken from the result-set metadata. where must
     * not be null; "" means no filter. row is null when nothing matches.
     */
    Object oneRow(String table, String where, Map param, String sortFields, List hideCols) {

        Sql driver = new Sql(dataSource)
        try {
            String selectClause = "select * from $table"
            if (where.trim().length() > 0) {
                selectClause += " where $where"
            }

            if (sortFields) {
                selectClause += " order by $sortFields "
            }

            List columns = []
            def rows = driver.rows(param, selectClause, 1, 1, { meta ->
                (1..meta.columnCount).each {
                    columns << meta.getColumnName(it)
                }
            })

            def row = null

            if (rows.size() > 0) {
                row = rows[0]
                // With hidden columns, id is put first so it leads the key order, then every other
                // non-hidden key is copied; listing "id" in hideCols drops it too.
                if (hideCols && hideCols.size() > 0) {
                    Map c = [:]
                    if (!hideCols.contains("id")) {
                        c.id = row.id
                    }

                    row.each { key, val ->
                        if (!hideCols.contains(key)) {
                            c[key] = val
                        }
                    }
                    c.remove("class")
                    row = c
                } else {
                    // Rows are copied into plain LinkedHashMaps, so callers get ordinary mutable
                    // maps instead of the driver's row objects, and a "class" key is removed from
                    // the copy.
                    def c = [:]
                    c.putAll(row)
                    c.remove("class")
                    row = c
                }
            }

            return [row: row, columns: columns]
        } finally {
            driver.close()
        }
    }

    /**
     * Loads the rows whose primary key is in idList, one positional ? per id, e.g. [3, 7] gives
     * "in (?,?)". Result order is whatever the database returns; hidden columns and the copy into
     * plain maps work as in oneRow.
     */
    Object getList(String table, List idList, List hideCols) {
        def field = getIdField(table)
        Sql driver = new Sql(dataSource)
        try {
            String selectClause = "select * from $table where ${field.field} in (${idList.collect({ '?' }).join(',')})"

            def data = driver.rows(selectClause, idList)
            if (hideCols && hideCols.size() > 0) {
                List rows = []
                data.each { row ->
                    Map c = [:]
                    if (!hideCols.contains("id")) {
                        c.id = row.id
                    }

                    row.each { key, val ->
                        if (!hideCols.contains(key)) {
                            c[key] = val
                        }
                    }
                    c.remove("class")
                    rows.add(c)
                }

                data = rows
            } else {
                List rows = []
                data.each { row ->
                    def c = [:]
                    c.putAll(row)
                    c.remove("class")
                    rows.add(c)
                }
                data = rows
            }

            return data
        } finally {
            driver.close()
        }
    }

    Object getList(String table, List idList) {
        return getList(table, idList, [])
    }


    /**
     * Keeps every column and excludes no ids.
     */
    Object rows(String table, String where, Map param, Pageable cmd, String sortFields, List hideCols) {
        return rows(table, where, param, cmd, sortFields, hideCols, [])
    }

    /**
     * Main query path: adds id exclusions, optionally counts, sorts, pages and then copies rows.
     * Returns a map with rows and columns, plus totalCount when cmd asks for it; cmd null returns
     * every matching row.
     */
    Object rows(String table, String where, Map param, Pageable cmd, String sortFields, List hideCols, List notIdList) {
        Sql driver = new Sql(dataSource)
        try {
            String selectClause = "select * from $table"

            if (notIdList && notIdList.size() > 0) {
                def field = getIdField(table)
                Map notIdParam = [:]
                // Each excluded id gets its own parameter, e.g. [5, 9] gives "id != :notId__0 and
                // id != :notId__1".
                String notIdWhere = (notIdList.withIndex().collect { id, idx ->
                    notIdParam["notId__${idx}".toString()] = id
                    "${field.field} != :notId__${idx}"
                }).join(" and ")
                // Map addition builds a new map, so the caller's param is not changed; notId keys
                // win on a name clash.
                param = param ? param + notIdParam : notIdParam

                // The existing condition is wrapped in parentheses so an "or" inside it cannot
                // bypass the exclusions.
                if (where.trim().length() > 0) {
                    where = "(" + where + ") and " + notIdWhere
                } else {
                    where = notIdWhere
                }
            }
            if (where.trim().length() > 0) {
                selectClause += " where $where"
            }

            def ret = [:]
            if (cmd?.needCount) {
                // The count runs over the unsorted, unpaged query, so totalCount is the full match
                // count whatever page is asked for.
                String countClause = "select count(1) as count from (" + selectClause + ") t"
                Long totalCount = driver.firstRow(param, countClause).get("count")
                ret["totalCount"] = totalCount
            }


            // order by is appended only after the count query is built, keeping it out of the
            // subquery.
            if (sortFields) {
                selectClause += " order by $sortFields "
            }
            List columns = []
            if (cmd) {
                // A pageSize of zero or less returns only the first row rather than all rows.
                if (cmd.pageSize() <= 0) {
                    def rowList =
                            driver.rows(param, selectClause, 1, 1, { meta ->
                                (1..meta.columnCount).each {
                                    columns << meta.getColumnName(it)
                                }
                            })

                    ret["rows"] = rowList
                    ret["columns"] = columns

                } else {
                    // Offsets are 1-based in Groovy Sql, e.g. pageFirst 20, pageSize 10 returns
                    // rows 21 to 30.
                    def rowList =
                            driver.rows(param, selectClause, cmd.pageFirst() + 1, cmd.pageSize(), { meta ->
                                (1..meta.columnCount).each {
                                    columns << meta.getColumnName(it)
                                }
                            })
                    ret["rows"] = rowList
                    ret["columns"] = columns
                }
            } else {
                def rowList =
                        driver.rows(param, selectClause, { meta ->
                            (1..meta.columnCount).each {
                                columns << meta.getColumnName(it)
                            }
                        })
                ret["rows"] = rowList
                ret["columns"] = columns
            }

            // An empty row list is falsy, so neither branch runs and rows stays empty.
            if (ret.rows && hideCols && hideCols.size() > 0) {
                List cc = []
                ret.rows.each { row ->
                    Map c = [:]
                    if (!hideCols.contains("id")) {
                        c.id = row.id
                    }

                    row.each { key, val ->
                        if (!hideCols.contains(key)) {
                            c[key] = val
                        }
                    }
                    c.remove("class")
                    cc.add(c)
                }

                ret.rows = cc
            } else if (ret.rows) {
                List cc = []
                ret.rows.each { row ->
                    def c = [:]
                    c.putAll(row)
                    c.remove("class")
                    cc.add(c)
                }

                ret.rows = cc
            }
            return ret
        } finally {
            driver.close()
        }
    }

    /**
     * Sorted variant with no hidden columns.
     */
    Object rows(String table, String where, Map param, Pageable cmd, String sortFields) {
        rows(table, where, param, cmd, sortFields, [])
    }

    /**
     * The column name goes into the SQL text and only the value is bound; firstRow gives null when
     * no row matches, and the driver's row object is returned uncopied.
     */
    Object getRow(String table, String field, Object val) {
        Sql sql = new Sql(dataSource)
        try {
            return sql.firstRow("select * from $table where " + field + "=?", [val])
        } finally {
            sql.close()
        }
    }

    /**
     * Returns every matching row without paging.
     */
    Object rows(String table, String field, Object val) {
        String sql = "select * from $table where " + field + "=?"
        List params = [val]
        return rows(sql, params)
    }

    PageBean rows(String table, String field, Object val, Pageable pageable) {
        String sql = "select * from $table where " + field + "=?"
        List params = [val]
        return rows(sql, params, pageable)
    }

    /**
     * Runs caller-supplied SQL with positional parameters and returns the driver's row list.
     */
    Object rows(String sql, List<Object> params) {
        Sql driver = new Sql(dataSource)
        try {
            driver.rows(sql, params)
        } finally {
            driver.close()
        }
    }

    /**
     * Counts any query by wrapping it as a derived table named t, so the same params bind inside
     * it.
     */
    Object count(String sql, List<Object> params) {
        Sql db = new Sql(dataSource)
        try {
            return db.firstRow("select count(*) as count from ($sql) as t", params).get("count")
        } finally {
            db.close()
        }

    }

    /**
     * Two queries on separate connections: the page (1-based offset pageFirst + 1) and then the
     * full count of the same SQL.
     */
    Object rows(String sql, List<Object> params, Pageable pageable) {
        Sql db = new Sql(dataSource)
        try {
            List list = db.rows(sql, params, (pageable.pageFirst() + 1), pageable.pageSize())
            Long count = count(sql, params)

            return new PageBean(pageable, count, list)
        } finally {
            db.close()
        }
    }

    /**
     * Looks up by the primary key found through getIdField.
     */
    Object getRow(String table, Object keyFieldVal) {
        return getRow(table, getIdField(table).field, keyFieldVal)
    }

    /**
     * offset is 0-based and shifted to Groovy Sql's 1-based offset; without an order by, which row
     * sits at an offset depends on the database's return order. An offset past the end gives null.
     */
    Object getRowByOffset(String table, int offset) {
        Sql sql = new Sql(dataSource)
        try {
            List ret = sql.rows("select * from $table", [], offset + 1, 1)
            if (ret.isEmpty()) {
                return null
            }
            return ret.get(0)
        } finally {
            sql.close()
        }
    }

    /**
     * Chooses by whether fields holds a non-null value for the primary key: present means update,
     * even if no such row exists, so nothing is inserted in that case.
     */
    Object insertOrUpdate(String tableName, Map fields) {
        String pkfield = getIdField(tableName).field
        def id = fields[pkfield]
        if (id != null) {
            updateRowById(tableName, id, fields)
        } else {
            insertRow(tableName, fields)
        }
    }

    /**
     * Each map key becomes a column and a named parameter, e.g. [name:'a', age:3] gives "insert
     * into t(name,age) values(:name,:age)". Returns the first column of the first generated-key
     * row, or null when none is reported.
     */
    Object insertRow(String tableName, Map fields) {
        Sql sql = new Sql(dataSource)
        try {
            List keys = []
            List values = []
            fields.each { key, value ->
                keys << key
                values << ":$key"
            }
            String sqlState = "insert into $tableName(${keys.join(',')}) values(${values.join(',')})"
            def list = sql.executeInsert(sqlState, fields)
            if (list.isEmpty()) {
                return null
            }
            List row = list.get(0)
            if (row.isEmpty()) {
                return null
            }
            return row.get(0)
        } finally {
            sql.close()
        }
    }

    /**
     * Builds "update t set name=:name  where id=:id__" for updateRow('t', 'id', 5, [name:'x']) and
     * returns the affected-row count.
     */
    Object updateRow(String tableName, String field, Object fieldValue, Map fields) {
        Sql sql = new Sql(dataSource)
        try {
            List setStat = []
            fields.each { key, value ->
                setStat << "$key=:$key"
            }
            // Added after the set list is built so the key value is bound only in the where
            // clause; the caller's map keeps this extra entry afterwards.
            fields[field + "__"] = fieldValue

            String sqlState = "update $tableName set ${setStat.join(',')}  where $field=:${field}__"
            sql.executeUpdate(sqlState, fields)
        } finally {
            sql.close()
        }
    }

    Object updateRowById(String tableName, Object value, Map fields) {
        updateRow(tableName, getIdField(tableName).field, value, fields)
    }

    /**
     * The value is bound under a parameter named after the field itself.
     */
    Object deleteRowByField(String tableName, String field, Object value) {
        Sql sql = new Sql(dataSource)
        try {
            Map fields = [:]
            fields[field] = value

            String sqlState = "delete from $tableName  where $field=:$field"
            sql.executeUpdate(sqlState, fields)
        } finally {
            sql.close()
        }
    }


    /**
     * Deletes all rows whose primary key is in ids, one positional ? per id, and returns the
     * affected-row count.
     */
    Object deleteRowByIds(String tableName, List ids) {
        String field = getIdField(tableName).field
        Sql sql = new Sql(dataSource)
        try {
            String sqlState = "delete from $tableName  where $field in (${ids.collect({ '?' }).join(',')})"
            sql.executeUpdate(sqlState, ids)
        } finally {
            sql.close()
        }
    }


    Object deleteRowById(String tableName, Object keyValue) {
        deleteRowByField(tableName, getIdField(tableName).field, keyValue)
    }

    /**
     * Reads the option list configured for a table column; with no FieldEditor the list is empty.
     */
    List listOpts(String table, String field) {
        FieldEditor editor = FieldEditor.findByTableNameAndField(table, field)
        List options = []
        if (editor) {
            // Trimming the whole text keeps leading and trailing line breaks from yielding empty
            // entries, and the split regex collapses blank lines between options.
            String text = editor.opt.trim()
            // one option per line, "value@@@label" or just "value"
            text.split("[\\r\\n]+").each { String line ->

                if (line) {
                    // Only the first "@@@" splits, e.g. "1@@@Yes" gives val "1" and label "Yes";
                    // lines are not trimmed, so spaces around the marker stay in both parts.
                    int startIdx = line.indexOf("@@@")
                    String val = line
                    String label = line
                    if (startIdx > -1) {
                        val = line.substring(0, startIdx)
                        label = line.substring(startIdx + 3)
                    }
                    options << [val: val, label: label]
                }
            }
        }
        return options
    }
}
