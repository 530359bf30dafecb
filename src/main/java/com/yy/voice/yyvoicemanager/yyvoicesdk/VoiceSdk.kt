/*
 * Keeps the voice module's channel state and callback registries, and turns the live service's
 * Thunder events into calls on them. initEngine registers one AbscThunderEventListener with the
 * service. Its overrides either update the join state (onJoinRoomSuccess) or forward through
 * events and the listener lists. joinRoom and leaveRoom change mCid, mJoinSuccess and joinInfo
 * together, and a join result counts only while its channel is still mCid. The on* methods at the
 * end hand events to the app's VoiceCallBack.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.view.View
import com.thunder.livesdk.ThunderEventHandler
import com.yy.appbase.live.LiveCallback
import com.yy.base.logger.MLog
import com.yy.hago.media.MediaEntity
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.ICameraPreviewCallback
import com.yy.hiyo.voice.base.channelvoice.ILocalVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.IRemoteVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.OnLagCallback
import com.yy.hiyo.voice.base.channelvoice.OnRecvMediaExtraInfoListener
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.hiyo.voice.base.mediav1.service.VideoLiveService
import com.yy.hiyo.voice.base.roomvoice.OnLiveQualityListener
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.channel.IChannelService.EnterChannelResult
import tv.athena.live.basesdk.thunderblotwrapper.AbscThunderEventListener
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

/**
 * The engine state of the voice module: the joined channel, the callbacks registered by the app, and the helpers
 * that take the live service's events to them (VoiceEventForwarder, LiveCallbackForwarder, PublishQualityForwarder).
 * The live service's events arrive on the main thread.
 */
internal class VoiceSdk {
    val tag = "VoiceSdk"
    /**
     * The channel last asked for by joinRoom; it is set before the join result arrives and is null
     * once left.
     */
    @Volatile var mCid: String? = null
    /**
     * Set only by onJoinRoomSuccess for mCid; leaveRoom clears it.
     */
    @Volatile var mJoinSuccess = false
    @Volatile var myUid = 0L
    @Volatile var joinInfo: JoinInfo? = null
    val channelId get() = mCid ?: ""
    val mJoinRoomListeners = CopyOnWriteArrayList<JoinRoomListener>()
    @Volatile var liveCallback: LiveCallback? = null
    @Volatile var voiceCallBack: VoiceCallBack? = null
    val mLagCallbacks = CopyOnWriteArrayList<OnLagCallback>()
    /** Hear startPreview() once the camera preview of startLive or startCameraPreview shows. */
    val mCameraPreviewCallbacks = CopyOnWriteArrayList<ICameraPreviewCallback>()
    /** Hear each preview start and stop as it is asked for. */
    val cameraPreviewCallbacks = CopyOnWriteArrayList<ICameraPreviewCallback>()
    val liveQualityListeners = CopyOnWriteArrayList<OnLiveQualityListener>()
    val localVideoCallbacks = CopyOnWriteArrayList<ILocalVideoStatsCallback>()
    val remoteVideoCallbacks = CopyOnWriteArrayList<IRemoteVideoStatsCallback>()
    /**
     * Receiver lists by biz code; onMediaExtraInfo looks up the parsed entity's bizCode here.
     */
    val extraInfoReceivers = ConcurrentHashMap<Int, CopyOnWriteArrayList<OnRecvMediaExtraInfoListener>>()
    val previewLock = Any()
    /** True for the anchor's public live, false for a link-mic publish. */
    @Volatile var publicFlag = false
    @Volatile var mLiveService: ILiveService? = null
    @Volatile var mMediaEx: VideoLiveService? = null
    /** Told of every volume report, for the multi-video seats. */
    @Volatile var volumeObserver: ((Array<ThunderEventHandler.AudioVolumeInfo>?) -> Unit)? = null

    /**
     * The helpers receive this VoiceSdk, so they read and change the same state.
     */
    val events = VoiceEventForwarder(this)
    val liveCallbackForwarder = LiveCallbackForwarder(this)
    val engine = AudioFilePlayerBridge(this)
    private val publishQuality = PublishQualityForwarder(this)

    private val thunderListener = object : AbscThunderEventListener() {
        override fun onJoinRoomSuccess(room: String?, uid: String?, elapsed: Int) {
            // A success for any room but the one asked for last is ignored, so a late result from
            // a channel already left can't mark the new one as joined.
            if (room == null || room != mCid) return
            mJoinSuccess = true
            joinInfo = JoinInfo(room)
            mJoinRoomListeners.forEach { it.onJoinSuccess(room) }
        }

        override fun onLocalAudioMuted(muted: Boolean) = events.onMuteState(muted)

        // Capture PCM is reported with 16 bits per sample and stream type 0; the sample rate and
        // channel count are widened to Long for the capture overload.
        override fun onCapturePcmData(data: ByteArray, sampleRate: Int, channel: Int) =
            events.onRawAudio(data, 16L, 0L, sampleRate.toLong(), channel.toLong())

        // Render PCM is reported with 16 bits per sample and packet stream type 1.
        override fun onRenderPcmData(data: ByteArray, sampleRate: Int, channel: Int) =
            events.onRawAudio(data, 16, sampleRate.toLong(), 1, channel)

        // No player object comes with these volumes, so null is passed.
        override fun onPlayVolumeIndication(speakers: ArrayList<ProxyAudioVolumeInfo>, totalVolume: Int) =
            events.onAudioVolumes(null, speakers, totalVolume)

        override fun onAudioPlaySpectrumData(data: ByteArray) = events.onRawAudio(data)

        override fun onRoomAudioData(roomId: String, data: ByteBuffer, sampleRate: Int) = events.onAudioData(roomId, data, sampleRate)

        override fun onRecvMediaExtraInfo(uid: String, data: ByteBuffer, dataLen: Int) = onMediaExtraInfo(uid, data, dataLen)

        override fun onRemoteVideoPublish(uid: String, streamName: String?, codeRate: Int) {
            // A publish with a stream name reports reason 1 and one without reports 0, with the
            // anchor role and the flag true; the stream state follows as video.
            events.onUserState(uid, ROLE_ANCHOR, if (streamName != null) 1 else 0, codeRate, true)
            events.onAudioStreamState(streamName, true)
        }

        override fun onAudienceLag(lagState: Int) = events.onAudienceLag(lagState)

        override fun onNetworkQuality(uid: String, txQuality: Int, rxQuality: Int) =
            liveQualityListeners.forEach { it.onNetworkQuality(uid, txQuality, rxQuality) }

        override fun onLocalVideoStats(sentBitrate: Int, sentFrameRate: Int) =
            localVideoCallbacks.forEach { it.onLocalVideoStats(sentBitrate, sentFrameRate) }

        override fun onRemoteVideoStats(uid: String, receivedBitrate: Int, frameRate: Int) =
            remoteVideoCallbacks.forEach { it.onRemoteVideoStats(uid, receivedBitrate, frameRate) }
    }

    /** Takes the first engine it is given; later ones are ignored. */
    fun initEngine(service: ILiveService) {
        // A second call returns here, so initEngine never registers the listeners twice.
        if (mLiveService != null) return
        mLiveService = service
        mMediaEx = service.videoLiveService
        service.registerAbsThunderEventListener(thunderListener)
        // Without a video service, only the Thunder listener is registered.
        service.videoLiveService?.registerPublishQualityListener(publishQuality)
    }

    /** Joins channel as uid, leaving the channel joined before. The join listeners hear success or refusal. */
    fun joinRoom(channel: String, uid: Long, callBack: VoiceCallBack) {
        // The callback is replaced even when the join below is skipped, so the latest caller hears
        // the events.
        voiceCallBack = callBack
        // Asking again for a channel already joined sends no new join. A repeat while that
        // channel's join is still pending passes this check, leaves below and joins again.
        if (mJoinSuccess && channel == mCid) return
        // leaveRoom with the current id always passes its own channel check, so the old channel is
        // left and the state cleared before mCid changes.
        mCid?.let { leaveRoom(it) }
        mCid = channel
        myUid = uid
        // The uid is sent both as a Long and as its decimal string. A loaded result is only
        // logged; the joined state comes from onJoinRoomSuccess.
        mLiveService?.joinRoom(uid, "$uid", channel, null, null, null, null, object : IDataCallback<EnterChannelResult> {
            override fun onDataLoaded(res: EnterChannelResult) = MLog.info(tag, "joinRoom $channel loaded")

            override fun onDataNotAvailable(errorCode: Int, desc: String) {
                MLog.error(tag, "joinRoom $channel failed $errorCode $desc")
                // A failure of a channel that has since been replaced or left is only logged.
                if (channel != mCid) return
                mJoinRoomListeners.forEach { it.onJoinFailed(channel, errorCode, desc) }
            }
        })
    }

    /** Leaves the joined channel; a channelId of another channel is ignored, null means the joined one. */
    fun leaveRoom(channelId: String?) {
        val cid = mCid ?: return
        // Example: with mCid "a", leaveRoom("b") returns here, while leaveRoom(null) and
        // leaveRoom("a") both leave "a".
        if (channelId != null && channelId != cid) return
        mLiveService?.leaveRoom(myUid, cid)
        mCid = null
        mJoinSuccess = false
        joinInfo = null
    }

    fun startPreview(mediaEx: VideoLiveService?, liveService: ILiveService?, view: View, useFront: Boolean) {
        // Both services are needed; if either is null, neither the preview nor the callbacks
        // happen.
        if (liveService == null || mediaEx == null) return
        mediaEx.startPreview(view, useFront)
        // Only cameraPreviewCallbacks hear this; mCameraPreviewCallbacks aren't called here.
        cameraPreviewCallbacks.forEach { it.startPreview() }
    }

    fun stopPreview() {
        mMediaEx?.stopPreview()
        // The callbacks hear stopPreview even when there is no video service.
        cameraPreviewCallbacks.forEach { it.stopPreview() }
    }

    /**
     * YYVoiceImpl.stopLive clears this flag again.
     */
    fun prepareVideo() = VideoLiveConfig.setVideo(true)

    /** Extra info carries a MediaEntity; it goes to the receivers of its biz code. */
    fun onMediaExtraInfo(uid: String?, data: ByteBuffer?, len: Int) {
        // duplicate() shares the bytes but keeps its own position, so reading doesn't move the
        // caller's buffer; null data ends here.
        val buffer = data?.duplicate() ?: return
        // Reads at most len bytes and never past what remains: with len 100 and 60 bytes
        // remaining, it reads 60.
        val bytes = ByteArray(minOf(len, buffer.remaining())).also { buffer.get(it) }
        // A null parse result drops the data.
        val entity = MediaEntity.parseFrom(bytes) ?: return
        // Only receivers of the entity's biz code hear it; a missing uid becomes an empty string.
        extraInfoReceivers[entity.bizCode]?.forEach { it.onRecvMediaExtraInfo(uid ?: "", entity) }
    }

    /**
     * flag is false for callers that don't pass it.
     */
    fun onUserState(uid: String, role: Int, reason: Int, rate: Int, flag: Boolean = false) =
        voiceCallBack?.onUserState(uid, role, reason, rate, flag)

    fun onAudioStreamState(stream: String?, isVideo: Boolean) = voiceCallBack?.onStreamState(stream, isVideo)

    /**
     * Here samplerate is a String, unlike the Long that the events' capture overload takes.
     */
    fun onRawAudio(bytes: ByteArray?, bitPerSample: Long, packetStreamType: Long, samplerate: String, channelCount: Long) =
        voiceCallBack?.onCaptureAudio(bytes, bitPerSample, packetStreamType, samplerate, channelCount)

    fun onRawAudio(bytes: ByteArray?) = voiceCallBack?.onAudioSpectrum(bytes)

    fun onRawAudio(bytes: ByteArray, bitPerSample: Int, sampleRate: Long, packetStreamType: Int, channelCount: Int) =
        voiceCallBack?.onRenderAudio(bytes, bitPerSample, sampleRate, packetStreamType, channelCount)

    fun updateMicState(isMute: Boolean) = voiceCallBack?.onMicStateChanged(isMute)

    fun notifyAudioVolumes(infos: Array<ThunderEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
        voiceCallBack?.onAudioVolumes(infos, totalVolume)
        volumeObserver?.invoke(infos)
    }

    fun onAudioData(troomid: String?, data: ByteArray) = voiceCallBack?.onAudioData(troomid, data)

    /** The joined channel. */
    class JoinInfo(val cid: String?) {
        // True for a null or empty cid.
        val isEmpty get() = cid.isNullOrEmpty()
    }

    companion object {
        /**
         * The role reported with a remote video publish.
         */
        private const val ROLE_ANCHOR = 1
    }
}
