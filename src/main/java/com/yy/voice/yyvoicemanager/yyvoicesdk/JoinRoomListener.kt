/*
 * Hears a channel join's success, or its failure code and message.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

interface JoinRoomListener {
    fun onJoinSuccess(cid: String)

    fun onJoinFailed(cid: String, code: Int, msg: String)
}
