// Stand-in for the statistics reporter: keeps each report in memory and logs it (nothing is sent).
package com.yy.yylite.commonbase.hiido

import com.yy.base.logger.MLog
import java.util.concurrent.CopyOnWriteArrayList

object HiidoStatis {
    @JvmField val reports = CopyOnWriteArrayList<String>()

    @JvmStatic fun reportAppMonitorReturnCode(uri: String, costMs: Long, code: String) = keep("$uri|$costMs|$code")

    @JvmStatic fun reportEvent(eventId: String, params: Map<String, String>) = keep("$eventId|$params")

    private fun keep(report: String) {
        reports.add(report)
        MLog.info("HiidoStatis", report)
    }
}
