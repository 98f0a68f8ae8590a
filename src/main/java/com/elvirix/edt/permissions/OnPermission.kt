package com.elvirix.edt.permissions

/* 权限申请结果回调 */
interface OnPermission {
    /** granted: 已授予的权限；all: 申请的权限是否全部授予 */
    fun hasPermission(granted: List<String>, all: Boolean)

    /** denied: 被拒绝的权限；quick: 是否被永久拒绝（系统不再询问） */
    fun noPermission(denied: List<String>, quick: Boolean)
}
