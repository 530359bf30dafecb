// Stand-in for the app framework's logger: writes to android.util.Log.
package com.yy.base.logger

import android.util.Log

object MLog {
    @JvmStatic fun info(tag: String, msg: String) { Log.i(tag, msg) }

    @JvmStatic fun error(tag: String, msg: Any?) { Log.e(tag, msg.toString()) }
}
