package com.xst.golddata.model

import grails.gorm.annotation.Entity

/**
 * The options of a table's field, one "value@@@label" or "value" a line in opt.
 */
@Entity
class FieldEditor {
    String tableName
    String field
    String opt
}
