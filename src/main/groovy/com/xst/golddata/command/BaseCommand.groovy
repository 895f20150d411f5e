package com.xst.golddata.command

/**
 * The paging parameters that DataTables sends with each server-side request.
 */
class BaseCommand {
    Integer iDisplayStart
    Integer iDisplayLength
    String sEcho

    int pageFirst() {
        iDisplayStart ?: 0
    }

    int pageSize() {
        iDisplayLength ?: 10
    }

    Pageable asPageable() {
        new Pageable(first: pageFirst(), size: pageSize(), needCount: true, sEcho: sEcho)
    }
}
