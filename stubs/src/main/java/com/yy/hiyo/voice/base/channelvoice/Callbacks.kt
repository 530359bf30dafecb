// Stand-in for the voice base API's channel-voice callbacks and engine views.
package com.yy.hiyo.voice.base.channelvoice

import android.graphics.RectF
import android.view.View
import com.thunder.livesdk.ThunderAudioFilePlayer
import com.yy.hago.media.MediaEntity

interface ICameraPreviewCallback {
    fun startPreview()

    fun stopPreview() {}
}

interface ILocalVideoStatsCallback {
    fun onLocalVideoStats(sentBitrate: Int, sentFrameRate: Int)
}

interface IRemoteVideoStatsCallback {
    fun onRemoteVideoStats(uid: String, receivedBitrate: Int, frameRate: Int)
}

interface IMultiVideoEventHandler {
    fun onUserClick(uid: Long)
}

/** roundMic: seats are RoundMicViews instead of RecMicViews; columns: the video grid's width in cells. */
class MultiVideoConfig(val roundMic: Boolean = false, val columns: Int = 2)

interface OnRecvMediaExtraInfoListener {
    fun onRecvMediaExtraInfo(uid: String, entity: MediaEntity)
}

/** The layout is one rectangle per living user, in fractions of the video frame. */
interface OnVideoLayoutChangeListener {
    fun onVideoLayoutChange(layout: List<RectF>)
}

interface IVoiceEngine {
    fun createAudioFilePlayer(): ThunderAudioFilePlayer?

    fun destroyAudioFilePlayer(player: Any?)
}

/** The engine as the app's extended API gives it. */
interface IRtcEnginer : IVoiceEngine

interface IThunderPreviewView {
    fun getView(): View
}

interface IThunderPlayerView {
    fun getView(): View
}

interface OnLagCallback {
    fun onAnchorLag(uid: String, level: Int)

    fun onAnchorLagV2(stutter: Boolean, networkQuality: Int, rate: Float)

    fun onAudienceLag(uid: String, level: Int, lagState: Int = 0)
}

interface OnWatchStateListener {
    fun onAudienceWatch(isValid: Boolean, code: Int)
}
