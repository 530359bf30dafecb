package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice

interface SeatUserCallback {
    fun onUserClick(uid: Long)

    /** The viewer's own id, for the seat reports. */
    fun userIdString(): String?
}
