package com.yy.voice.yyvoicemanager.yyvoicesdk

/** Follows a player's status on the main thread. */
interface PlayStatusHandler {
    fun onPlayStatus(status: Int, reason: Int)

    /** The watch stopped. */
    fun onWatchStop()

    fun setCallback(callback: WatchResultCallback?)
}
