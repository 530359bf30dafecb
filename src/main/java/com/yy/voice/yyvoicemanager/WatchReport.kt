package com.yy.voice.yyvoicemanager

import com.yy.yylite.commonbase.hiido.HiidoStatis

/**
 * Watch reports: whether a CDN line came to play, and how long a CDN watch lasted.
 */
class WatchReport {
    companion object {
        /** "0" when the line played, "1" when no video came within the load timeout. */
        fun reportLoadCdn(code: String) = HiidoStatis.reportAppMonitorReturnCode("live/loadcdn", 0L, code)

        /** Watch time of a room's stream; man is "0" for automatic bitrate, "1" for a chosen one. */
        fun reportWatchTime(man: String, suffix: String, durationMs: Long) =
            HiidoStatis.reportAppMonitorReturnCode("live/watchtime$suffix", durationMs, man)

        /** Watch time of a preview. */
        fun reportPreviewTime(man: String, durationMs: Long) = HiidoStatis.reportAppMonitorReturnCode("live/previewtime", durationMs, man)
    }
}
