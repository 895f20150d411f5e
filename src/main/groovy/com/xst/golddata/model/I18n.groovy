package com.xst.golddata.model

import grails.gorm.annotation.Entity

/**
 * One translation of a code; the row with a null locale holds the default text.
 */
@Entity
class I18n {
    String code
    String locale
    String content

    static constraints = {
        locale nullable: true
        content nullable: true
    }
}
