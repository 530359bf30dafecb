package com.yy.voice.yyvoicemanager.yyvoicesdk

/** Follows a player's status on the main thread. */
interface catchoice {
    fun dooice(status: Int, reason: Int)

    /** The watch stopped. */
    fun dooice()

    fun dooice(callback: finaloice?)
}
