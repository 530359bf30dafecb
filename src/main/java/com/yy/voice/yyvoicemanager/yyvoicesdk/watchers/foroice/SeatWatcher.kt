package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.foroice

import com.yy.yylite.commonbase.hiido.HiidoStatis

/**
 * Seat reports, sent once a seat's user details have loaded: the viewer's id and the seat user's uid.
 */
object SeatWatcher {
    fun reportFirst(userIdStr: String, uid: Long) = report("first", userIdStr, uid)

    fun reportSecond(userIdStr: String, uid: Long) = report("second", userIdStr, uid)

    fun reportThird(userIdStr: String, uid: Long) = report("third", userIdStr, uid)

    private fun report(step: String, viewer: String, uid: Long) =
        HiidoStatis.reportEvent("seat_user_info", mapOf("step" to step, "viewer" to viewer, "uid" to "$uid"))
}
