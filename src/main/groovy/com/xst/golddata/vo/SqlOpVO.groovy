package com.xst.golddata.vo

/**
 * The operators of a TableService criterion; a criterion's opVal holds the operator's value as a
 * string.
 */
enum SqlOpVO {
    CONTAINS(1), NOT_CONTAINS(2), IS_EQUAL_TO(3), IS_NOT_EQUAL_TO(4), BEGIN_WITH(5), END_WITH(6),
    IS_BETWEEN(7), IS_NOT_BETWEEN(8), IS_BLANK(9), IS_NOT_BLANK(10), IS_NULL(11), IS_NOT_NULL(12),
    IS_BLANK_OR_NULL(13), GREATER_THAN(14), GREATER_THAN_OR_EQUAL(15), LESS_THAN(16), LESS_THAN_OR_EQUAL(17)

    final int value

    SqlOpVO(int value) {
        this.value = value
    }
}
