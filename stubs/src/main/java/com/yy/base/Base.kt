// Stand-in for the app framework's base layer (com.yy.base.env): the runtime context the host app fills in at start.
package com.yy.base.env

import android.content.Context

object RuntimeContext {
    @JvmField var sIsDebuggable = false
    @JvmField var sChannelPluginId = ""
    @JvmStatic lateinit var sApplicationContext: Context

    @JvmStatic fun isLocalBuild() = false

    @JvmStatic fun getChannelPluginId() = sChannelPluginId
}
