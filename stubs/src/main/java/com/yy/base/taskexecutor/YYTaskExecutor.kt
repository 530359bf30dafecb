// Stand-in for the app framework's task executor: posts to the main Looper through one Handler.
package com.yy.base.taskexecutor

import android.os.Handler
import android.os.Looper

object YYTaskExecutor {
    private var handler: Handler? = null

    private fun main(): Handler = handler?.takeIf { it.looper === Looper.getMainLooper() }
        ?: Handler(Looper.getMainLooper()).also { handler = it }

    @JvmStatic fun postToMainThread(task: Runnable) { main().post(task) }

    @JvmStatic fun postToMainThread(task: Runnable, delayMs: Long) { main().postDelayed(task, delayMs) }

    @JvmStatic fun removeRunnableFromMainThread(task: Runnable) { main().removeCallbacks(task) }
}
