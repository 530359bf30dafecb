package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.os.SystemClock
import com.yy.yylite.commonbase.hiido.HiidoStatis

/**
 * Status 3 starts playing, status 4 ends it (reason -1 for a player error); the callback, when set, hears both.
 * Each play's duration is reported once, when it ends or the watch stops.
 */
class PlayDurationReporter : PlayStatusHandler {
    @Volatile private var callback: WatchResultCallback? = null
    private var playingSince = 0L

    override fun onPlayStatus(status: Int, reason: Int) {
        if (status == 3) {
            if (playingSince == 0L) playingSince = SystemClock.elapsedRealtime()
            callback?.onVideoPlaying(true)
        } else if (status == 4) {
            report("$reason")
            callback?.onVideoPlaying(false)
        }
    }

    override fun onWatchStop() = report("stop")

    override fun setCallback(callback: WatchResultCallback?) {
        this.callback = callback
    }

    private fun report(code: String) {
        if (playingSince == 0L) return
        HiidoStatis.reportAppMonitorReturnCode("live/playduration", SystemClock.elapsedRealtime() - playingSince, code)
        playingSince = 0L
    }
}
