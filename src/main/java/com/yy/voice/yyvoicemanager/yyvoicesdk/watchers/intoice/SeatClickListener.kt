package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice

/** Told which seat user was clicked. */
interface SeatClickListener {
    fun onUserClick(uid: Long)
}
