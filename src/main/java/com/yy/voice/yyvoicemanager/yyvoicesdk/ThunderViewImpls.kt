/*
 * Wraps the Thunder SDK's preview and player views behind the app's view interfaces; each wrapper
 * builds its view once, at construction, and getView returns that same view.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.content.Context
import com.thunder.livesdk.video.ThunderPlayerView
import com.thunder.livesdk.video.ThunderPreviewView
import com.yy.base.env.RuntimeContext
import com.yy.hiyo.voice.base.channelvoice.IThunderPlayerView
import com.yy.hiyo.voice.base.channelvoice.IThunderPreviewView

/** A camera preview view for startLive. */
internal class ThunderPreviewViewImpl(context: Context?) : IThunderPreviewView {
    /**
     * A null context falls back to the application context kept in RuntimeContext.
     */
    private val view = ThunderPreviewView(context ?: RuntimeContext.sApplicationContext)

    override fun getView() = view
}

/** A player view for startWatchLive. */
internal class ThunderPlayerViewImpl(context: Context?) : IThunderPlayerView {
    private val view = ThunderPlayerView(context ?: RuntimeContext.sApplicationContext)

    override fun getView() = view
}
