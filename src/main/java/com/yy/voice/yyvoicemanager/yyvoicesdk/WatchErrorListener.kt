package com.yy.voice.yyvoicemanager.yyvoicesdk

/** Receives a watcher's errors, as negative codes with a message. */
interface WatchErrorListener {
    fun onWatchError(code: Int, msg: String)
}
