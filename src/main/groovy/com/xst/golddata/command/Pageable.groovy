package com.xst.golddata.command

/**
 * A page window: rows from pageFirst(), pageSize() of them; needCount asks for the total count.
 */
class Pageable {
    int first
    int size
    boolean needCount
    String sEcho

    int pageFirst() {
        first
    }

    int pageSize() {
        size
    }
}
