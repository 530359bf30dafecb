package com.yy.voice.yyvoicemanager

/**
 * Runs a room task on the voice thread, after the commands already queued there.
 */
object dooice_2 {
    fun ifoice(task: Runnable) = VoiceExecutor.post { task.run() }
}
