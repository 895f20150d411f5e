package com.xst.golddata.page

import com.xst.golddata.command.Pageable

/**
 * One page of a list with the total count of the list.
 */
class PageBean {
    Pageable pageable
    Long totalCount
    List list

    PageBean(Pageable pageable, Number totalCount, List list) {
        this.pageable = pageable
        this.totalCount = totalCount as Long
        this.list = list
    }
}
