/*
 * Implements the voice service's operations on one live service client created at construction,
 * grouped by region. Channel voice state sits in VoiceSdk, which joinNonMultiRoom and exitChannel
 * drive while keeping one VoiceRoomVoiceManager for the channel. Audio publishing tracks which
 * sources publish. The audience watch goes through one AudientLiveWatcher whose results
 * watchReporter forwards. Link mic keeps its source watches and linked audio in sets that
 * bizStopLinkMic undoes. The multi-video region keeps a video view and a seat per user and lays
 * them out in a grid.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.thunder.livesdk.ThunderAudioFilePlayer
import com.thunder.livesdk.ThunderRtcConstant
import com.thunder.livesdk.video.ThunderPlayerView
import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.live.LiveCallback
import com.yy.appbase.unifyconfig.config.MultiVideoLightItemData
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYFrameLayout
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.SettingFlags
import com.yy.base.utils.StringUtils
import com.yy.hago.media.MediaEntity
import com.yy.hiyo.voice.base.bean.KtvAudioEffect
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum
import com.yy.hiyo.voice.base.bean.LiveStreamBean
import com.yy.hiyo.voice.base.bean.MaskInfo
import com.yy.hiyo.voice.base.bean.MicInfo
import com.yy.hiyo.voice.base.bean.MicStatusBean
import com.yy.hiyo.voice.base.bean.VideoEffect
import com.yy.hiyo.voice.base.bean.VideoEffectConfig
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.ICameraPreviewCallback
import com.yy.hiyo.voice.base.channelvoice.IKtvVideoService
import com.yy.hiyo.voice.base.channelvoice.ILocalVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.IMultiVideoEventHandler
import com.yy.hiyo.voice.base.channelvoice.IRemoteVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.IVoiceEngine
import com.yy.hiyo.voice.base.channelvoice.IVoiceService
import com.yy.hiyo.voice.base.channelvoice.MultiVideoConfig
import com.yy.hiyo.voice.base.channelvoice.OnLagCallback
import com.yy.hiyo.voice.base.channelvoice.OnRecvMediaExtraInfoListener
import com.yy.hiyo.voice.base.channelvoice.OnVideoLayoutChangeListener
import com.yy.hiyo.voice.base.channelvoice.OnWatchStateListener
import com.yy.hiyo.voice.base.mediav1.bean.MediaRoomData
import com.yy.hiyo.voice.base.roomvoice.OnLiveQualityListener
import com.yy.voice.mediav1impl.MediaServiceProvider
import com.yy.voice.mediav1impl.room.RoomDataSource
import com.yy.voice.mediav1impl.room.VoiceRoomVoiceManager
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.ifoice.WatchStateListener
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice.LightEffectView
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice.RecMicView
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice.RoundMicView
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice.SeatClickListener
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice.SeatUserCallback
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import tv.athena.live.player.IAthLiveMediaPlayer
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

/**
 * What YYVoiceService forwards to: channel voice through VoiceSdk, music, effects, anchor live, the audience watch
 * (one AudientLiveWatcher), link mic, other-room voice (a VoiceRoomVoiceManager per joined channel) and the
 * multi-video views. Commands come on the VoiceExecutor thread, view calls on the main thread; callbacks go out on
 * the main thread.
 */
internal class YYVoiceImpl(private val context: Context) {
    /**
     * Created once per instance; every call below goes to this client.
     */
    private val liveService = MediaServiceProvider.create()
    /**
     * initEngine registers VoiceSdk's listeners on the client before any other call uses it.
     */
    private val sdk = VoiceSdk().also { it.initEngine(liveService) }
    /**
     * Getters, so each use reads the service's current audio and video services; video is
     * nullable, and the calls made through it are skipped when it is absent.
     */
    private val audio get() = liveService.audioLiveService
    private val video get() = liveService.videoLiveService
    /**
     * Replaced when joining a new channel and cleared by exitChannel; the other-room voice calls
     * do nothing while it is null.
     */
    @Volatile private var voiceManager: VoiceRoomVoiceManager? = null
    /**
     * Sources that enabled or disabled publishing. Through the methods below, a source is in at
     * most one of the two sets, and leaveLinkAudio moves every publishing source to the disabled
     * set.
     */
    private val publishSources: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    private val disabledSources: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /**
     * One entity per biz code; a newer entity with the same code replaces the older one.
     */
    private val sendingExtraInfo = ConcurrentHashMap<Int, MediaEntity>()
    /**
     * The current music player; startAudioMixing destroys it before making a new one.
     */
    @Volatile private var mixPlayer: ThunderAudioFilePlayer? = null

    /**
     * Read live by the watcher's VideoOpenChecker.
     */
    @Volatile private var showVideo = false
    /**
     * Set by watchReporter from onVideoPlaying.
     */
    @Volatile private var audienceWatching = false
    /**
     * The channel the watcher reports as playing; stopWatchLive clears it.
     */
    @Volatile private var watchingChannel: String? = null
    @Volatile private var watchStateListener: OnWatchStateListener? = null
    /**
     * The arguments of the last startWatchLive, kept so changeWatchLiveCodeRate, changeShowVideo
     * and reusePlay can restart or stop the same watch.
     */
    @Volatile private var watchView: View? = null
    @Volatile private var watchOwner = 0L
    @Volatile private var watchRate = ""
    @Volatile private var noMatchCallback: OnNoMatchCodeRateCallback? = null
    @Volatile private var lowerCodeRateFetcher: IKtvVideoService.LowerCodeRateFetcher? = null
    /** Other anchors' videos watched from their source, by channel. */
    private val sourceWatches = ConcurrentHashMap<String, Long>()
    /** The other users a link made heard, as channel to uid. */
    private val linkAudio: MutableSet<Pair<String, Long>> = ConcurrentHashMap.newKeySet()

    private var multiConfig = MultiVideoConfig()
    private var multiHandler: IMultiVideoEventHandler? = null
    private var videoFrame: YYFrameLayout? = null
    private var micFrame: YYFrameLayout? = null
    /**
     * Views and seats by uid; updateMultipleVideo adds and removes entries to match the living
     * users.
     */
    private val videoViews = LinkedHashMap<Long, ThunderPlayerView>()
    private val seats = LinkedHashMap<Long, Seat>()
    private val layoutListeners = CopyOnWriteArrayList<OnVideoLayoutChangeListener>()
    /**
     * One rectangle per user, in fractions of the frame from 0 to 1, in livingUsers order; the
     * layout listeners receive it.
     */
    @Volatile private var layout: List<RectF> = emptyList()
    /** Each user's video view and seat, with the user's rectangle of the layout. */
    private val cells = HashMap<View, RectF>()
    private var lightView: LightEffectView? = null

    /** The audience watcher's results, taken to the live callback and the voice events. */
    private val watchReporter = object : WatchResultCallback {
        override fun onVideoPlaying(playing: Boolean) {
            audienceWatching = playing
        }

        override fun onOwnerStream(uid: String?, ended: Boolean) {
            val id = StringUtils.safeParseLong(uid)
            // ended selects onVideoStop; otherwise the stream opened.
            if (ended) sdk.liveCallbackForwarder.onVideoStop(id) else sdk.liveCallbackForwarder.onVideoStreamOpen(id)
        }

        override fun onVideoSize(uid: String, width: Int, height: Int, elapsed: Int, first: Boolean) {
            val id = StringUtils.safeParseLong(uid)
            // The first frame reports a start with its size; later sizes report a change, with 0
            // as the last argument.
            if (first) sdk.liveCallbackForwarder.onVideoStart(id, width, height, true)
            else sdk.liveCallbackForwarder.onVideoSizeChange(id, width, height, 0)
        }

        override fun onMediaExtraInfo(uid: String?, data: ByteBuffer?, len: Int) = sdk.onMediaExtraInfo(uid, data, len)

        // Played audio goes out tagged with the joined channel, wrapped without copying, and with
        // sample rate 0 because none comes with it.
        override fun onAudioPlayData(data: ByteArray?, cpt: Long, pts: Long, uid: Long, duration: Long) =
            sdk.events.onAudioData(sdk.mCid, data?.let { ByteBuffer.wrap(it) }, 0)

        // Null entries are dropped into a new list before forwarding.
        override fun onPlayVolumeIndication(player: IAthLiveMediaPlayer?, infos: ArrayList<out ProxyAudioVolumeInfo?>?, length: Int) =
            sdk.events.onAudioVolumes(player, infos?.filterNotNullTo(ArrayList()), length)

        override fun onAudioPlaySpectrumData(data: ByteArray?) = sdk.events.onRawAudio(data)

        // Render PCM is reported with 16 bits per sample and stream type 1, as VoiceSdk's
        // onRenderPcmData passes it.
        override fun onAudioRenderPcmData(pcm: ByteArray?, size: Int, duration: Long, sampleRate: Int, channel: Int) =
            sdk.events.onRawAudio(pcm, 16, sampleRate.toLong(), 1, channel)

        // The room info sent when registering for line info is the events' plugin id.
        override fun roomInfo() = sdk.events.getPluginId()
    }

    private val watcher = AudientLiveWatcher(watchReporter).apply {
        setWatchErrorListener(object : WatchErrorListener {
            override fun onWatchError(code: Int, msg: String) {
                MLog.error(TAG, "watch error $code $msg")
                // The listener is read on the calling thread, so the posted task uses the one set
                // when the error happened.
                val listener = watchStateListener
                // An error reaches the listener as a stopped watch carrying the error code.
                YYTaskExecutor.postToMainThread(CallbackTask { listener?.onAudienceWatch(false, code) })
            }
        })
        setWatchStateListener(object : WatchStateListener {
            override fun onStreamPlaying(channelId: String?) {
                watchingChannel = channelId
            }
        })
        setVideoOpenChecker(object : AudientLiveWatcher.VideoOpenChecker {
            override fun isVideoOpen() = showVideo
        })
        setEnableAutoChangeCdn(true)
    }

    private val seatCallback = object : SeatUserCallback {
        override fun onUserClick(uid: Long) {
            multiHandler?.onUserClick(uid)
        }

        // The own uid as a decimal string, read each time it is asked for, so it follows later
        // joins.
        override fun userIdString() = "${sdk.myUid}"
    }

    /** A refused join asks the app to try joining again; a join needs nothing here. */
    private val joinListener = object : JoinRoomListener {
        override fun onJoinSuccess(cid: String) = Unit

        // Each refused join posts TryJoinMediaTask to the main thread.
        override fun onJoinFailed(cid: String, code: Int, msg: String) = YYTaskExecutor.postToMainThread(TryJoinMediaTask)
    }

    init {
        sdk.events.addJoinListener(joinListener, false)
        // Each volume report marks a seat as speaking when its uid appears with a volume above 0,
        // and marks every other seat as not speaking; null infos mark all seats as not speaking.
        sdk.volumeObserver = { infos ->
            seats.forEach { (uid, seat) -> seat.speak(infos?.any { it.uid == "$uid" && it.volume > 0 } == true) }
        }
    }

    // region channel voice
    fun joinNonMultiRoom(channel: String, uid: Long, voiceCallBack: VoiceCallBack) {
        // Only a channel other than mCid replaces the manager, after the old manager unsubscribes
        // all other-room voice; joining mCid again keeps the current manager.
        if (channel != sdk.mCid) {
            voiceManager?.unsubscribeAllOtherRoomVoice()
            voiceManager = VoiceRoomVoiceManager(channel, liveService, context, object : RoomDataSource {
                // The data source reads sdk.channelId on each call, so it follows VoiceSdk's
                // current channel, which is empty after leaving.
                override fun mediaRoomData() = MediaRoomData(sdk.channelId)
            })
        }
        sdk.joinRoom(channel, uid, voiceCallBack)
    }

    fun exitChannel(channelId: String?) {
        // Another channel's id is ignored; null means the current channel, matching
        // VoiceSdk.leaveRoom.
        if (channelId != null && channelId != sdk.mCid) return
        voiceManager?.unsubscribeAllOtherRoomVoice()
        voiceManager = null
        sdk.leaveRoom(channelId)
    }

    /**
     * isInRoom() and isJoinChannelSuccess() both answer mJoinSuccess, which is true only after the
     * join success event for the channel asked for.
     */
    fun isInRoom() = sdk.mJoinSuccess

    fun isInRoom(channel: String?) = sdk.mJoinSuccess && channel == sdk.events.getChannelId()

    fun isJoinChannelSuccess() = sdk.mJoinSuccess

    fun updateToken(channel: String, token: ByteArray) {
        // A token for another channel is dropped.
        if (channel == sdk.mCid) liveService.updateToken(token)
    }

    fun enablePublishAudio(audioSrc: Int) {
        disabledSources.remove(audioSrc)
        publishSources.add(audioSrc)
        // Enabling any source starts local audio.
        audio.stopLocalAudioStream(false)
    }

    /** Local audio stops once no source publishes. */
    fun disablePublishAudio(audioSrc: Int) {
        publishSources.remove(audioSrc)
        disabledSources.add(audioSrc)
        // Example: with sources 1 and 2 publishing, disabling 1 leaves {2}, so audio keeps going;
        // disabling 2 empties the set and stops it.
        audio.stopLocalAudioStream(publishSources.isEmpty())
    }

    /**
     * A source never enabled or disabled is in neither set, so both queries answer false.
     */
    fun isAudioPublishEnabled(audioSrc: Int) = audioSrc in publishSources

    fun isAudioPublishDisabled(audioSrc: Int) = audioSrc in disabledSources

    fun publishByMode(mode: Int) = audio.setPublishMode(mode)

    fun setMicVolume(volume: Int) = audio.setMicVolume(volume)

    /**
     * Each uid is handled as by the single-uid overload, with the same volume flag.
     */
    fun muteRemoteAudioStream(uids: MutableList<Long>, volume: Boolean) = uids.forEach { muteRemoteAudioStream(it, volume) }

    fun muteRemoteAudioStream(uid: Long, volume: Boolean) = audio.stopRemoteAudioStream("$uid", volume)

    fun muteAllRemoteAudioStreams(volume: Boolean) = audio.stopAllRemoteAudioStreams(volume)

    /** Only for the joined channel. */
    fun muteAllRemoteAudioAndVideoStreams(cid: String, mute: Boolean) {
        // A cid other than the joined one does nothing, and so does any call before a join.
        if (cid != sdk.mCid) return
        audio.stopAllRemoteAudioStreams(mute)
        video?.stopAllRemoteVideoStreams(mute)
    }

    fun registerVoiceCallback(voiceCallBack: VoiceCallBack) {
        // joinRoom replaces this callback again with its own argument.
        sdk.voiceCallBack = voiceCallBack
    }

    /**
     * These return null and do nothing while no manager exists, which is before joinNonMultiRoom
     * or after exitChannel.
     */
    fun subscribeOtherRoomVoice(otherCid: String, uids: MutableList<Long>, subscribe: Boolean) =
        voiceManager?.subscribeOtherRoomVoice(otherCid, uids, subscribe)

    fun unsubscribeOtherRoomVoice(otherCid: String, uids: MutableList<Long>) = voiceManager?.unsubscribeOtherRoomVoice(otherCid, uids)

    fun unsubscribeOtherRoomVoice(otherCid: String) = voiceManager?.unsubscribeOtherRoomVoice(otherCid)

    fun unsubscribeAllOtherRoomVoice() = voiceManager?.unsubscribeAllOtherRoomVoice()
    // endregion

    // region music
    /** Plays a file through a player of getRtcEngine(); the callback hears start, end and errors on the main thread. */
    fun startAudioMixing(filePath: String?, callback: IVoiceService.OnAudioPlayCallback?, loop: Boolean) {
        // The running player is destroyed first, so mixPlayer only ever holds the latest one.
        stopAudioMixing()
        // A null path reports error -1 and leaves nothing playing.
        if (filePath == null) return YYTaskExecutor.postToMainThread(CallbackTask { callback?.onAudioPlayError(-1) })
        // Without an engine player, the method ends here with no callback.
        val player = sdk.engine.createAudioFilePlayer() ?: return
        // Any event other than start or end is passed to the callback as an error with its code.
        player.setPlayerNotify { event, code ->
            when (event) {
                ThunderAudioFilePlayer.EVENT_START -> callback?.onAudioPlayStart()
                ThunderAudioFilePlayer.EVENT_END -> callback?.onAudioPlayEnd()
                else -> callback?.onAudioPlayError(code)
            }
        }
        // A file that won't open destroys the new player; mixPlayer stays null from the stop
        // above.
        if (!player.open(filePath)) return sdk.engine.destroyAudioFilePlayer(player)
        player.setLooping(loop)
        player.play()
        // Stored only once play has been called, so a failed open leaves no player to pause or
        // stop.
        mixPlayer = player
    }

    fun pauseAudioMixing() = mixPlayer?.pause()

    fun resumeAudioMixing(uri: Boolean) = mixPlayer?.resume()

    fun stopAudioMixing() {
        mixPlayer?.let { sdk.engine.destroyAudioFilePlayer(it) }
        mixPlayer = null
    }

    fun adjustAudioMixingVolume(volume: Int) = mixPlayer?.setPlayVolume(volume)

    /**
     * 0 when no music player exists.
     */
    fun getCurrentPlayerTimeMS() = mixPlayer?.getCurrentPlayTimeMS() ?: 0L

    fun getTotalPlayTimeMS() = mixPlayer?.getTotalPlayTimeMS() ?: 0L

    fun enableAudioPlaySpectrum(enable: Boolean) = audio.enableAudioPlaySpectrum(enable)

    /**
     * The same AudioFilePlayerBridge that the music methods create players with.
     */
    fun getRtcEngine(): IVoiceEngine = sdk.engine
    // endregion

    // region effects and audio data
    fun setEnableReverb(enable: Boolean) = audio.setEnableReverb(enable)

    fun setReverbExParameter(p: ThunderRtcConstant.ReverbExParameter) = audio.setReverbExParameter(p)

    fun setEnableEqualizer(enabled: Boolean) = audio.setEnableEqualizer(enabled)

    fun setEqGains(gains: IntArray) = audio.setEqGains(gains)

    fun setEnableCompressor(enabled: Boolean) = audio.setEnableCompressor(enabled)

    fun setCompressorParam(p: ThunderRtcConstant.CompressorParam) = audio.setCompressorParam(p)

    fun setEnableLimiter(enabled: Boolean) = audio.setEnableLimiter(enabled)

    fun setLimiterParam(p: ThunderRtcConstant.LimterParam) = audio.setLimiterParam(p)

    fun setAudioEffect(effect: KtvAudioEffect) = audio.setKtvEffect(effect)

    fun setVoiceChange(mode: Int) = audio.setVoiceChanger(mode)

    fun setSoundEffect(mode: Int) = audio.setSoundEffect(mode)

    fun enableAIDenoise(enable: Boolean) = audio.enableAIDenoise(enable)

    fun enableMediaMode(enable: Boolean) = liveService.setMediaMode(enable)

    fun setSceneId(sceneId: String?, timeoutSecond: Long) = liveService.setSceneId(sceneId, timeoutSecond)

    fun enableCapturePcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int) =
        audio.enableCapturePcmDataCallBack(enable, sampleRate, channel)

    fun enableRenderPcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int) =
        audio.enableRenderPcmDataCallBack(enable, sampleRate, channel)

    fun startAudioSaver(fileName: String, saverMode: Int, fileMode: Int) = audio.startAudioSaver(fileName, saverMode, fileMode)

    fun stopAudioSaver() = audio.stopAudioSaver()
    // endregion

    // region media extra info
    /** Sends every entity started and not stopped, now and each second. */
    private val extraInfoTask = object : Runnable {
        override fun run() {
            // The task ends itself once the map is empty, so after the last biz code stops, at
            // most one more run happens.
            if (sendingExtraInfo.isEmpty()) return
            // Each entity is serialized again on every run.
            sendingExtraInfo.values.forEach { liveService.sendMediaExtraInfo(it.toByteArray()) }
            // Reposts itself EXTRA_INFO_INTERVAL_MS (1000 ms) later.
            YYTaskExecutor.postToMainThread(this, EXTRA_INFO_INTERVAL_MS)
        }
    }

    fun startSendMediaExtraInfo(data: MediaEntity) {
        sendingExtraInfo[data.bizCode] = data
        // Removing before posting keeps a single chain: starting a second biz code restarts the
        // cycle and sends every entity at once, instead of running a second loop.
        YYTaskExecutor.removeRunnableFromMainThread(extraInfoTask)
        YYTaskExecutor.postToMainThread(extraInfoTask)
    }

    fun stopSendMediaExtraInfo(bizCode: Int) {
        // Only drops the entity; the running task finds it gone on its next run.
        sendingExtraInfo.remove(bizCode)
    }

    fun registerMediaExtraInfoReceiver(bizCode: Int, listener: OnRecvMediaExtraInfoListener) {
        // One list per biz code, created on first use; addIfAbsent ignores a listener that is
        // already registered.
        sdk.extraInfoReceivers.getOrPut(bizCode) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    fun unRegisterMediaExtraInfoReceiver(bizCode: Int, listener: OnRecvMediaExtraInfoListener) {
        sdk.extraInfoReceivers[bizCode]?.remove(listener)
    }

    fun sendUserAppMsgData(msgData: ByteArray?, uid: Long, playerTs: Long) = liveService.sendUserAppMsgData(msgData)

    fun setMiddlewareInfo(s: String) = liveService.setMiddlewareInfo(s)
    // endregion

    // region anchor live
    /** Camera preview on previewView (PreviewSetup), then publishing in the joined channel at codeRate. */
    fun startLive(previewView: View, useFront: Boolean, mode: Int, codeRate: Int, b: Boolean) {
        // Set first; bizStopLinkMic reads it to tell a public live from a link-mic publish.
        sdk.publicFlag = b
        // The preview is set up before the publish mode and the publish.
        PreviewSetup(sdk, previewView, useFront).invoke()
        audio.setPublishMode(mode)
        // Without a channel, the preview and mode stay set but nothing is published; the error is
        // only logged.
        val cid = sdk.mCid ?: return MLog.error(TAG, "startLive without a channel")
        // Publishes in mCid, the channel asked for last, even before its join has succeeded.
        video?.startPublish(cid, codeRate)
    }

    fun stopLive() {
        // Stops publish and preview, then clears the video-live flag set by prepareVideo and the
        // public flag.
        video?.stopPublish()
        sdk.stopPreview()
        VideoLiveConfig.setVideo(false)
        sdk.publicFlag = false
    }

    fun pauseLive() = video?.pausePublish()

    fun resumeLive() = video?.resumePublish()

    /**
     * True while the video service reports a publish room; false without a video service.
     */
    fun isSelfLiving() = video?.publishRoom != null

    /**
     * null without a video service or without a stream name.
     */
    fun getStreamInfo() = video?.let { v -> v.streamName?.let { LiveStreamBean(it, v.publishCodeRate) } }

    fun checkPushCdn(streamInfo: String?) = video?.checkPushCdn(streamInfo)

    fun switchBroadcast() = video?.switchBroadcast()

    fun setAnchorLiveQualityLevel(qualityLevel: Int) = video?.setQualityLevel(qualityLevel)

    fun setMirrorMode(mirrodMode: Int) = video?.setMirrorMode(mirrodMode)

    fun switchFrontCamera(useFront: Boolean) = video?.switchFrontCamera(useFront)

    /**
     * The same preview setup as startLive, without publishing.
     */
    fun startCameraPreview(previewView: View, useFront: Boolean) = PreviewSetup(sdk, previewView, useFront).invoke()

    fun stopCameraPreview() = sdk.stopPreview()

    /**
     * cameraPreviewCallbacks hear each preview start and stop in VoiceSdk; the StartCameraPreview
     * pair below uses mCameraPreviewCallbacks instead.
     */
    fun registerCameraPreviewCallback(cb: ICameraPreviewCallback) = sdk.cameraPreviewCallbacks.addIfAbsent(cb)

    fun unregisterCameraPreviewCallback(cb: ICameraPreviewCallback) = sdk.cameraPreviewCallbacks.remove(cb)

    fun registerStartCameraPreviewCallback(cb: ICameraPreviewCallback) = sdk.mCameraPreviewCallbacks.addIfAbsent(cb)

    fun unregisterStartCameraPreviewCallback(cb: ICameraPreviewCallback) = sdk.mCameraPreviewCallbacks.remove(cb)

    fun registerLocalVideoCallback(cb: ILocalVideoStatsCallback) = sdk.localVideoCallbacks.addIfAbsent(cb)

    fun unregisterLocalVideoCallback(cb: ILocalVideoStatsCallback) = sdk.localVideoCallbacks.remove(cb)

    fun registerLagCallback(cb: OnLagCallback) = sdk.mLagCallbacks.addIfAbsent(cb)

    fun unRegisterLagCallback(cb: OnLagCallback) = sdk.mLagCallbacks.remove(cb)

    /**
     * Effect state lives in the VideoEffectManager singleton, so it is shared by every instance.
     */
    fun initVideoEffectConfig(config: VideoEffectConfig) = VideoEffectManager.init(liveService, config)

    /**
     * The effect is applied from a task posted to the main thread.
     */
    fun updateVideoEffect(effect: VideoEffect) = YYTaskExecutor.postToMainThread(VideoEffectTask(effect))

    fun deInitVideoEffect() = VideoEffectManager.deInit()

    fun useMask(effect: MaskInfo?, callback: ICommonCallback<Boolean>?) = VideoEffectManager.useMask(effect, callback)

    fun userArGift(path: String, callback: ICommonCallback<String>?) = VideoEffectManager.playArGift(path, callback)
    // endregion

    // region audience watch
    fun registerVideoCallback(liveCallback: LiveCallback) {
        sdk.liveCallback = liveCallback
    }

    /**
     * Listens for line info of mCid, which is null before any join.
     */
    fun listenLineStreamInfos() = watcher.listenLineInfo(sdk.mCid, liveService)

    fun startWatchLive(playView: View, roomOwnerUid: Long, codeRate: String, callback: OnNoMatchCodeRateCallback?) {
        watchView = playView
        watchOwner = roomOwnerUid
        watchRate = codeRate
        noMatchCallback = callback
        // The events hear a switch to the CDN source (true) before the watch starts.
        sdk.events.onSourceChange(true)
        // sdk.channelId is the joined channel, or empty before a join.
        watcher.startWatchLive(liveService, playView, roomOwnerUid, sdk.channelId, codeRate, callback)
    }

    /** Stops the watch and takes the player's surfaces out of the view. */
    fun stopWatchLive(channelId: String?, anchorUid: Long) {
        MLog.info(TAG, "stopWatchLive $channelId $anchorUid")
        watcher.stopWatchLive(anchorUid, true)
        // Surface removal is posted to the main thread, where view calls belong; the view
        // reference is dropped at once.
        watchView?.let { YYTaskExecutor.postToMainThread(CallbackTask(RemoveSurfaceViewsTask(it))) }
        watchView = null
        watchingChannel = null
    }

    fun changeWatchLiveCodeRate(codeRate: String, callback: OnNoMatchCodeRateCallback) {
        // Nothing happens unless a watch was started and left a view.
        val view = watchView ?: return
        // The new rate is kept for reusePlay.
        watchRate = codeRate
        watcher.startWatchLive(liveService, view, watchOwner, sdk.channelId, codeRate, callback)
    }

    /** Showing video asks the watcher for lines; hiding stops the video. */
    fun changeShowVideo(show: Boolean) {
        showVideo = show
        // Hiding calls the watcher's stopWatchLive with false, unlike stopWatchLive's true, and
        // keeps watchView and watchOwner.
        if (show) watcher.changeToVideo() else watcher.stopWatchLive(watchOwner, false)
    }

    /** Plays the watched stream in another view. */
    fun reusePlay(playView: View, remoteUid: Long) {
        (watchView as? ViewGroup)?.takeIf { it !== playView }?.let { LiveWatchCalls.stopPlayLine(liveService, it) }
        // The old view is stopped only when it is a ViewGroup other than the new view.
        // startWatchLive then sets watchView and watchOwner to the new values and keeps the rate
        // and callback.
        startWatchLive(playView, remoteUid, watchRate, noMatchCallback)
    }

    /** Without video the watcher's no-video timeout is off, and remote videos stop. */
    fun interceptVideo(interceptVideo: Boolean) {
        // The timeout flag is the inverse: intercepting video turns it off.
        watcher.setEnableTimeoutTask(!interceptVideo)
        video?.stopAllRemoteVideoStreams(interceptVideo)
    }

    fun prefetchStreamInfoByUid(uid: Long, channelList: MutableList<String>) = video?.prefetchStreamInfo(uid, channelList)

    /**
     * True only while the watcher is playing and the channel it reported is channelId.
     */
    fun isAudienceWatch(channelId: String) = audienceWatching && watchingChannel == channelId

    /**
     * Reads a settings flag: 1 turns it on, and any other value, or no value (default 0), leaves
     * it off.
     */
    fun isTestAudienceWatchSource() = SettingFlags.getIntValue(KEY_USE_SOURCE_WATCH, 0) == 1

    fun getLowerCodeRateFetcher() = lowerCodeRateFetcher

    fun setLowerCodeRateFetcher(fetcher: IKtvVideoService.LowerCodeRateFetcher?) {
        lowerCodeRateFetcher = fetcher
    }

    /**
     * A null listener is ignored.
     */
    fun registerLiveQualityNotify(l: OnLiveQualityListener?) = l?.let { sdk.liveQualityListeners.addIfAbsent(it) }

    fun unRegisterLiveQualityNotify(l: OnLiveQualityListener?) = sdk.liveQualityListeners.remove(l)

    fun registerRemoteVideoCallback(cb: IRemoteVideoStatsCallback) = sdk.remoteVideoCallbacks.addIfAbsent(cb)

    fun unregisterRemoteVideoCallback(cb: IRemoteVideoStatsCallback) = sdk.remoteVideoCallbacks.remove(cb)
    // endregion

    // region link mic
    fun setWatchStateListener(listener: OnWatchStateListener?) {
        watchStateListener = listener
    }

    /**
     * Plays another anchor's source video in container; a link anchor also hears that anchor. The listener hears
     * (false, 0), or (false, -1) when that anchor doesn't publish there (unless only trying).
     */
    fun watchOtherAnchorVideo(
        channelId: String?, anchorUid: Long?, container: ViewGroup?, isLinkAnchor: Boolean, tryWatch: Boolean,
        listener: OnWatchStateListener?
    ) {
        // ok needs every argument to be non-null and the video service's start to return true; a
        // null argument skips the start call.
        val ok = channelId != null && anchorUid != null && container != null &&
            video?.startRemoteVideo(channelId, "$anchorUid", container) == true
        if (ok) {
            // The !! calls hold, because ok is only true when both values are non-null.
            sourceWatches[channelId!!] = anchorUid!!
            if (isLinkAnchor) audio.addSubscribe(channelId, "$anchorUid")
            // The events hear a switch away from CDN (false).
            sdk.events.onSourceChange(false)
        }
        // A failed tryWatch posts nothing; otherwise the listener hears 0 on success or -1 on
        // failure.
        if (ok || !tryWatch) YYTaskExecutor.postToMainThread(CallbackTask { listener?.onAudienceWatch(false, if (ok) 0 else -1) })
    }

    fun unWatchOtherAnchorVideo(channelId: String?, anchorUid: Long?, isAnchor: Boolean) {
        if (channelId == null || anchorUid == null) return
        video?.stopRemoteVideo(channelId, "$anchorUid")
        // remove(key, value) drops the entry only while it still maps to this anchor, so a newer
        // watch of the same channel stays.
        sourceWatches.remove(channelId, anchorUid)
        if (isAnchor) audio.removeSubscribe(channelId, "$anchorUid")
    }

    fun isSourceWatch(channelId: String) = sourceWatches.containsKey(channelId)

    /** The link-mic audience publishes its own camera from this view, on the source line only. */
    fun setAudiencePreviewView(view: View) = startLive(view, true, 0, 0, false)

    fun startLinkAudio(role: LinkMicRoleEnum, anchorChannelId: String, otherUid: Long?) {
        MLog.info(TAG, "startLinkAudio $role $anchorChannelId $otherUid")
        // Without an other uid, only the log happens.
        otherUid?.let { hearLink(anchorChannelId, it) }
    }

    private fun hearLink(channelId: String, uid: Long) {
        audio.addSubscribe(channelId, "$uid")
        // Recorded as a channel-uid pair so that notifyLinkMicHangup and bizStopLinkMic can
        // unsubscribe it.
        linkAudio.add(channelId to uid)
    }

    /** Stops publishing the link-mic audience's audio. */
    fun leaveLinkAudio() {
        // Every publishing source moves to the disabled set, so isAudioPublishEnabled answers
        // false for all of them until they are enabled again.
        disabledSources.addAll(publishSources)
        publishSources.clear()
        audio.stopLocalAudioStream(true)
    }

    fun switchAnchorToAudio(otherUid: Long?) = switchToAudio(otherUid, null)

    /**
     * An empty channel id becomes null, which matches any channel, as for the anchor.
     */
    fun switchAudienceToAudio(otherUid: Long?, anchorChannelId: String) = switchToAudio(otherUid, anchorChannelId.ifEmpty { null })

    /** Stops the other user's video and keeps hearing them. */
    private fun switchToAudio(otherUid: Long?, channelId: String?) {
        // filter makes a copy first, so the loop can remove from sourceWatches. Example: with
        // watches {a→7, b→7}, otherUid 7 and a null channel, both videos stop and both users are
        // still heard through hearLink.
        sourceWatches.filter { (ch, uid) -> uid == otherUid && (channelId == null || ch == channelId) }.forEach { (ch, uid) ->
            unWatchOtherAnchorVideo(ch, uid, false)
            hearLink(ch, uid)
        }
    }

    /** The link ends: the other user is no longer heard. */
    fun notifyLinkMicHangup(role: LinkMicRoleEnum, otherUid: Long?, anchorChannelId: String) {
        MLog.info(TAG, "notifyLinkMicHangup $role $otherUid $anchorChannelId")
        otherUid?.let {
            // Unsubscribes in anchorChannelId only.
            audio.removeSubscribe(anchorChannelId, "$it")
            linkAudio.remove(anchorChannelId to it)
        }
    }

    fun audienceCheckWatchLinkValid(
        channelId: String?, anchorUid: Long?, sessionId: String?, sessionUid: Long?, svcCallback: ICommonCallback<Boolean>?
    ) {
        MLog.info(TAG, "audienceCheckWatchLinkValid $channelId $anchorUid $sessionId $sessionUid")
        // Valid only while that anchor's remote video plays in that channel; sessionId and
        // sessionUid only go into the log.
        val valid = channelId != null && anchorUid != null && video?.isRemoteVideoPlaying(channelId, "$anchorUid") == true
        YYTaskExecutor.postToMainThread(CallbackTask { svcCallback?.onSuccess(valid) })
    }

    /** Ends every source watch and link audio, and a link-mic publish. */
    fun bizStopLinkMic() {
        // A ConcurrentHashMap iterator tolerates the removals that unWatchOtherAnchorVideo makes
        // during the loop.
        sourceWatches.forEach { (ch, uid) -> unWatchOtherAnchorVideo(ch, uid, true) }
        linkAudio.forEach { (ch, uid) -> audio.removeSubscribe(ch, "$uid") }
        linkAudio.clear()
        // Only a link-mic publish (publicFlag false) is stopped; the anchor's public live keeps
        // running.
        if (!sdk.publicFlag && isSelfLiving()) stopLive()
    }

    fun handleSpanChannelWatch(subscribe: Boolean, virtualRoom: String, channelOwnerUid: Long) {
        // Both directions do nothing without a voice manager.
        if (subscribe) voiceManager?.subscribeOtherRoomVoice(virtualRoom, listOf(channelOwnerUid), false)
        else voiceManager?.unsubscribeOtherRoomVoice(virtualRoom, listOf(channelOwnerUid))
    }
    // endregion

    // region multi-video (main thread)
    /** A seat view with its mic state and speaking setters; rec is set for RecMicView seats. */
    private class Seat(val view: View, val mic: (Int) -> Unit, val speak: (Boolean) -> Unit, val rec: RecMicView?)

    /** A frame whose children that have a cell take that part of its size. */
    private inner class GridFrame(ctx: Context) : YYFrameLayout(ctx) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            val h = MeasureSpec.getSize(heightMeasureSpec)
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // Children without a cell keep their own layout params.
                val cell = cells[child] ?: continue
                (child.layoutParams as MarginLayoutParams).apply {
                    // Example: for w 1080, h 1920 and cell (0.5, 0, 1, 0.5), leftMargin is 540,
                    // topMargin 0, width 540 and height 960.
                    leftMargin = (cell.left * w).toInt()
                    topMargin = (cell.top * h).toInt()
                    width = (cell.right * w).toInt() - leftMargin
                    height = (cell.bottom * h).toInt() - topMargin
                }
            }
            // The margins are set before super measures, so the children are measured with them.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun initMultipleVideoContainer(
        viewGroup: FrameLayout, bgBitmap: Bitmap?, eventHandler: IMultiVideoEventHandler?, micContainer: ViewGroup?,
        config: MultiVideoConfig
    ) {
        // Any earlier multi-video is torn down first, so views and frames from a previous
        // container don't stay behind.
        stopMultiVideo()
        multiConfig = config
        multiHandler = eventHandler
        // The video frame fills viewGroup; the mic frame is added to micContainer with default
        // params, and is null when there is no micContainer.
        videoFrame = GridFrame(viewGroup.context).also { frame ->
            bgBitmap?.let { frame.background = BitmapDrawable(frame.resources, it) }
            viewGroup.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        micFrame = micContainer?.let { c -> GridFrame(c.context).also { c.addView(it) } }
    }

    /**
     * One video view and one seat per living user, in order, each in the user's cell of its frame; a video that
     * didn't start is tried again. The new layout goes to the listeners.
     */
    fun updateMultipleVideo(livingUsers: ArrayList<MicInfo>) {
        val frame = videoFrame ?: return
        // distinct keeps the first occurrence of each uid, in order. Users no longer living then
        // lose their view, remote video and seat before new ones are added.
        val uids = livingUsers.map { it.uid }.distinct()
        (videoViews.keys - uids.toSet()).forEach { uid ->
            videoViews.remove(uid)?.let { frame.removeView(it) }
            video?.stopRemoteVideo(sdk.channelId, "$uid")
            seats.remove(uid)?.let { micFrame?.removeView(it.view) }
        }
        uids.forEach { uid ->
            val view = videoViews.getOrPut(uid) { ThunderPlayerView(frame.context).also { frame.addView(it) } }
            // Each uid gets a view only once, but the remote video is started again whenever it
            // isn't reported as playing, so a failed start is retried on the next update.
            if (video?.isRemoteVideoPlaying(sdk.channelId, "$uid") != true) video?.startRemoteVideo(sdk.channelId, "$uid", view)
            seats.getOrPut(uid) { newSeat(uid, frame.context).also { micFrame?.addView(it.view) } }
        }
        // Columns come from the config, clamped to 1..users (at least 1 even with no users), and
        // rows round up. Example: with 5 users and 3 columns, rows is 2, and user i=4 gets column
        // 1, row 1, rect (1/3, 1/2, 2/3, 1).
        val cols = multiConfig.columns.coerceIn(1, maxOf(1, uids.size))
        val rows = (uids.size + cols - 1) / cols
        layout = uids.indices.map { i ->
            RectF((i % cols).toFloat() / cols, (i / cols).toFloat() / rows, (i % cols + 1).toFloat() / cols, (i / cols + 1).toFloat() / rows)
        }
        // The cells are rebuilt for the new order; a user's video view and seat get the same
        // rectangle.
        cells.clear()
        uids.forEachIndexed { i, uid ->
            cells[videoViews.getValue(uid)] = layout[i]
            cells[seats.getValue(uid).view] = layout[i]
        }
        // requestLayout makes GridFrame measure again with the new cells.
        listOfNotNull(frame, micFrame).forEach { it.requestLayout() }
        // Listeners get the same list that a listener registered later receives.
        layoutListeners.forEach { it.onVideoLayoutChange(layout) }
    }

    /**
     * roundMic picks RoundMicView, whose clicks go straight to the multi-video handler; otherwise
     * RecMicView is used with seatCallback and kept as rec for the info and avatar calls.
     */
    private fun newSeat(uid: Long, ctx: Context): Seat = if (multiConfig.roundMic) {
        val seat = RoundMicView()
        seat.bind(uid, ctx, object : SeatClickListener {
            override fun onUserClick(uid: Long) {
                multiHandler?.onUserClick(uid)
            }
        })
        Seat(seat.getRootView(), seat::setMicStatus, seat::setSpeaking, null)
    } else {
        val seat = RecMicView()
        seat.bind(uid, ctx, seatCallback)
        Seat(seat.rootView(), seat::updateMicState, seat::setSpeaking, seat)
    }

    fun registerMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener, notifyWhenAdd: Boolean) {
        layoutListeners.addIfAbsent(listener)
        // The current layout goes to the new listener at once, and it is empty before any update.
        if (notifyWhenAdd) listener.onVideoLayoutChange(layout)
    }

    fun unRegisterMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener) = layoutListeners.remove(listener)

    /**
     * Statuses for uids without a seat are ignored.
     */
    fun updateMultiMicStatus(micStatus: ArrayList<MicStatusBean>) = micStatus.forEach { seats[it.uid]?.mic?.invoke(it.status) }

    fun getMultiLiveWatchView() = videoFrame

    fun getMultiVideoMicView() = micFrame

    /** Moves the video frame into container; in the mini form the seats hide their avatars. */
    fun updateMultiVideoMini(container: FrameLayout, mini: Boolean) {
        // The frame leaves its old parent first, because a view can have only one parent.
        val frame = videoFrame ?: return
        (frame.parent as? ViewGroup)?.removeView(frame)
        container.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Only RecMicView seats react; round seats have no rec.
        seats.values.forEach { it.rec?.setAvatarVisible(!mini) }
    }

    fun stopMultiVideo() {
        // Remote videos in the current channel are stopped before the maps are cleared.
        videoViews.keys.forEach { video?.stopRemoteVideo(sdk.channelId, "$it") }
        videoViews.clear()
        seats.clear()
        cells.clear()
        // The frames leave their parents and are dropped; initMultipleVideoContainer builds new
        // ones.
        listOfNotNull(videoFrame, micFrame).forEach { (it.parent as? ViewGroup)?.removeView(it) }
        videoFrame = null
        micFrame = null
        layout = emptyList()
        // The light view is hidden but kept, so showLightEffectView reuses it.
        lightView?.hide()
    }

    fun showUserInfoOnMic() = seats.values.forEach { it.rec?.showUserInfo() }

    fun hideUserInfoOnMic() = seats.values.forEach { it.rec?.hideUserInfo() }

    /** Shows the light effect over the multi-video frame. */
    fun showLightEffectView(data: MultiVideoLightItemData) {
        // The light view is created on its first show and reused after that.
        val frame = videoFrame ?: return
        (lightView ?: LightEffectView(frame.context).also { lightView = it }).show(data, frame)
    }

    fun closeLightEffectView() = lightView?.hide()
    // endregion

    companion object {
        private const val TAG = "YYVoiceImpl"
        private const val EXTRA_INFO_INTERVAL_MS = 1000L
        // The settings key read by isTestAudienceWatchSource.
        private const val KEY_USE_SOURCE_WATCH = "key_use_source_watch"
    }
}
