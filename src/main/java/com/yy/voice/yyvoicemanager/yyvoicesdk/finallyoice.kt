package com.yy.voice.yyvoicemanager.yyvoicesdk

/** Receives a watcher's errors, as negative codes with a message. */
interface finallyoice {
    fun dooice(code: Int, msg: String)
}
