package com.yy.voice.yyvoicemanager

import com.yy.base.logger.MLog
import java.util.concurrent.Executors

/**
 * The voice module's one background thread: commands run there one at a time, in the order they were posted.
 */
object VoiceExecutor {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "voice-executor").apply { isDaemon = true } }

    /** A command that throws is logged, and the thread goes on with the next one. */
    fun post(block: () -> Unit) {
        executor.execute {
            try {
                block()
            } catch (e: Exception) {
                MLog.error("VoiceExecutor", e)
            }
        }
    }

    /** Like post, but a command that throws is dropped without a log. */
    fun postSilently(block: () -> Unit) {
        executor.execute { runCatching(block) }
    }
}
