/*
 * The three kinds of change: add, update and delete.
 */
package com.xst.golddata.vo

enum AuditTypeVO {
    ADD, UPDATE, DELETE
}
