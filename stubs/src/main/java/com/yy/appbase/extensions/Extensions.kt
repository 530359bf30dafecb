// Stand-ins for the app's Kotlin extensions (tags, lists, main thread, visibility).
package com.yy.appbase.extensions

import android.os.Looper
import android.view.View
import com.yy.base.taskexecutor.YYTaskExecutor

fun getTAG(obj: Any): String = obj.javaClass.simpleName

val Collection<*>.list: String get() = joinToString(",", "[", "]")

fun onUi(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else YYTaskExecutor.postToMainThread(Runnable(block))
}

fun View.setVisibleRight() { if (visibility != View.VISIBLE) visibility = View.VISIBLE }

fun View.setInvisibleRight() { if (visibility != View.INVISIBLE) visibility = View.INVISIBLE }
