/*
 * Relays live events to the callback held in voiceSdk. Of the six overrides, only onVideoStart and
 * onVideoStream Open forward, and only when that callback is set; the other four just run the
 * interface defaults.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.yy.appbase.live.LiveCallback

internal class LiveCallbackForwarder(private val voiceSdk: VoiceSdk) : LiveCallback {
    /**
     * Source, join, size and stop events stop here and are not passed to voiceSdk.liveCallback.
     */
    override fun onSourceChange(isCdn: Boolean) {
        super.onSourceChange(isCdn)
    }

    override fun onJoinChannelSuccess(channel: String?, uid: String?, elapsed: Int) {
        super.onJoinChannelSuccess(channel, uid, elapsed)
    }

    override fun onVideoSizeChange(uid: Long, width: Int, height: Int, rotation: Int) {
        super.onVideoSizeChange(uid, width, height, rotation)
    }

    override fun onVideoStart(anchorId: Long, width: Int, height: Int, isCdn: Boolean) {
        voiceSdk.liveCallback?.onVideoStart(anchorId, width, height, isCdn)
    }

    override fun onVideoStop(uid: Long) {
        super.onVideoStop(uid)
    }

    override fun onVideoStreamOpen(anchorId: Long) {
        voiceSdk.liveCallback?.onVideoStreamOpen(anchorId)
    }
}
