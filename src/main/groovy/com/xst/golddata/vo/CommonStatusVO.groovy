/*
 * Disabled and enabled states, each with its stored status integer.
 */
package com.xst.golddata.vo

enum CommonStatusVO {
    DISABLE(0), ENABLE(1)

    final Integer value

    CommonStatusVO(Integer value) {
        this.value = value
    }
}
