package com.xst.golddata.model

import grails.gorm.annotation.Entity

/**
 * A URL that a timer requests while the handle is enabled (status 1).
 */
@Entity
class HandleInfo {
    String name
    String url
    Integer status
    String cron

    static constraints = {
        cron nullable: true
    }
}
