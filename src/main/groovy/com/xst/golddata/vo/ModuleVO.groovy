/*
 * The two modules a change can belong to: handles and texts.
 */
package com.xst.golddata.vo

enum ModuleVO {
    HANDLE, I18N
}
