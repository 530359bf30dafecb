/*
 * Routes every call of the voice and KTV video service interfaces to one YYVoiceImpl, which exists
 * only after init receives a non-null Context. Most calls that change engine state are wrapped in
 * runOnVoice and posted to VoiceExecutor, so they return at once and run later. Queries, effect
 * setters, callback registrations and the multi-video view calls go to the instance directly on
 * the caller's thread. Before init, most calls do nothing or return a fixed fallback such as
 * false, 0 or -1. The link-mic methods turn a LinkMicRoleEnum into a short series of engine calls,
 * and they report the audience watch result to the listener on the main thread.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.thunder.livesdk.ThunderRtcConstant
import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.extensions.getTAG
import com.yy.appbase.live.LiveCallback
import com.yy.appbase.unifyconfig.config.MultiVideoLightItemData
import com.yy.audioengine.AudioUtils
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYFrameLayout
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.SdkVersionUtils
import com.yy.base.utils.StringUtils
import com.yy.base.utils.YYFileUtils
import com.yy.base.utils.filestorage.FileStorageUtils
import com.yy.hago.media.MediaEntity
import com.yy.hiyo.voice.base.bean.CompressorParam
import com.yy.hiyo.voice.base.bean.KtvAudioEffect
import com.yy.hiyo.voice.base.bean.LimterParam
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum
import com.yy.hiyo.voice.base.bean.LiveStreamBean
import com.yy.hiyo.voice.base.bean.MaskInfo
import com.yy.hiyo.voice.base.bean.MicInfo
import com.yy.hiyo.voice.base.bean.MicStatusBean
import com.yy.hiyo.voice.base.bean.ReverbExParameter
import com.yy.hiyo.voice.base.bean.VideoEffect
import com.yy.hiyo.voice.base.bean.VideoEffectConfig
import com.yy.hiyo.voice.base.bean.WatchCodeRateDefine
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.ICameraPreviewCallback
import com.yy.hiyo.voice.base.channelvoice.IKtvVideoService
import com.yy.hiyo.voice.base.channelvoice.ILocalVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.IMultiVideoEventHandler
import com.yy.hiyo.voice.base.channelvoice.IRemoteVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.IRtcEnginer
import com.yy.hiyo.voice.base.channelvoice.IThunderPlayerView
import com.yy.hiyo.voice.base.channelvoice.IThunderPreviewView
import com.yy.hiyo.voice.base.channelvoice.IVoiceEngine
import com.yy.hiyo.voice.base.channelvoice.IVoiceService
import com.yy.hiyo.voice.base.channelvoice.MultiVideoConfig
import com.yy.hiyo.voice.base.channelvoice.OnLagCallback
import com.yy.hiyo.voice.base.channelvoice.OnRecvMediaExtraInfoListener
import com.yy.hiyo.voice.base.channelvoice.OnVideoLayoutChangeListener
import com.yy.hiyo.voice.base.channelvoice.OnWatchStateListener
import com.yy.hiyo.voice.base.roomvoice.OnLiveQualityListener
import com.yy.voice.yyvoicemanager.VoiceExecutor
import java.io.File

/**
 * Its only state is the voice reference. A maintainer adding a method must choose between posting
 * it through runOnVoice and calling voice directly. That choice decides which thread the engine
 * call runs on and whether the caller can get a return value.
 */
internal class YYVoiceService : IKtvVideoService, IVoiceService {
    /**
     * Null until init gets a non-null Context. A later init with a null Context sets it back to
     * null, and every call after that falls back to its default.
     */
    private var voice: YYVoiceImpl? = null

    /**
     * The lambda reads voice when it runs, not when it is posted. A block queued before init still
     * reaches the instance if init has finished by the time VoiceExecutor runs it. No result can
     * come back to the caller from here.
     */
    private fun runOnVoice(block: () -> Unit) {
        VoiceExecutor.post { block() }
    }

    override fun stopSendMediaExtraInfo(bizCode: Int) {
        runOnVoice {
            voice?.stopSendMediaExtraInfo(bizCode)
        }
    }

    override fun startSendMediaExtraInfo(data: MediaEntity) {
        runOnVoice {
            voice?.startSendMediaExtraInfo(data)
        }
    }

    /**
     * The same bizCode and listener pair has to be passed to unRegisterMediaExtraInfoReceiver to
     * undo this registration.
     */
    override fun registerMediaExtraInfoReceiver(
        bizCode: Int,
        listener: OnRecvMediaExtraInfoListener
    ) {
        runOnVoice {
            voice?.registerMediaExtraInfoReceiver(bizCode, listener)
        }
    }

    override fun unRegisterMediaExtraInfoReceiver(
        bizCode: Int,
        listener: OnRecvMediaExtraInfoListener
    ) {
        runOnVoice {
            voice?.unRegisterMediaExtraInfoReceiver(bizCode, listener)
        }
    }

    override fun updateUserSpeaking(newVolumeDate: HashMap<Long, Int>) {

    }

    /**
     * All six arguments pass through unchanged. startLinkVideo and linkSwitchToVideo call this
     * from inside their own posted block, so it posts a second time and the actual watch runs
     * after the rest of the caller's block.
     */
    override fun watchOtherAnchorVideo(
        channelId: String?,
        anchorUid: Long?,
        container: ViewGroup?,
        isLinkAnchor: Boolean,
        tryWatch: Boolean,
        listener: OnWatchStateListener?
    ) {
        runOnVoice {
            voice?.watchOtherAnchorVideo(
                channelId,
                anchorUid,
                container,
                isLinkAnchor,
                tryWatch,
                listener
            )
        }
    }

    override fun unWatchOtherAnchorVideo(channelId: String?, anchorUid: Long?, isAnchor: Boolean) {
        runOnVoice {
            voice?.unWatchOtherAnchorVideo(channelId, anchorUid, isAnchor)
        }
    }

    override fun useMask(effect: MaskInfo?, callback: ICommonCallback<Boolean>?) {
        runOnVoice {
            voice?.useMask(effect, callback)
        }
    }

    override fun userArGift(path: String, callback: ICommonCallback<String>?) {
        runOnVoice {
            voice?.userArGift(path, callback)
        }
    }

    /**
     * The answer arrives only through svcCallback. If voice is null, the callback is never called.
     */
    override fun audienceCheckWatchLinkValid(
        channelId: String?,
        anchorUid: Long?,
        sessionId: String?,
        sessionUid: Long?,
        svcCallback: ICommonCallback<Boolean>?
    ) {
        runOnVoice {
            voice?.audienceCheckWatchLinkValid(
                channelId,
                anchorUid,
                sessionId,
                sessionUid,
                svcCallback
            )
        }
    }

    override fun bizStopLinkMic() {
        runOnVoice {
            voice?.bizStopLinkMic()
        }
    }

    /**
     * Unlike its neighbours, this is not posted, so the flag reaches the engine on the caller's
     * thread right away.
     */
    override fun interceptVideo(interceptVideo: Boolean) {
        voice?.interceptVideo(interceptVideo)
    }

    /**
     * Builds a new YYVoiceImpl on every call and replaces the previous one.
     */
    override fun init(context: Context?) {
        voice = context?.let { YYVoiceImpl(it) }
    }

    override fun joinNonMultiRoom(channel: String, uid: Long, voiceCallBack: VoiceCallBack) {
        runOnVoice {
            voice?.joinNonMultiRoom(channel, uid, voiceCallBack)
        }
    }

    override fun exitChannel(channelId: String?) {
        runOnVoice {
            voice?.exitChannel(channelId)
        }
    }

    /**
     * Falls back to false, and so does isAudioPublishDisabled. Before init, a source counts as
     * neither enabled nor disabled.
     */
    override fun isAudioPublishEnabled(audioSrc: Int): Boolean {
        return voice?.isAudioPublishEnabled(audioSrc) ?: false
    }

    override fun isAudioPublishDisabled(audioSrc: Int): Boolean {
        return voice?.isAudioPublishDisabled(audioSrc) ?: false
    }

    /**
     * Read on the caller's thread. A join still queued on VoiceExecutor is not reflected yet.
     */
    override fun isInRoom(): Boolean {
        return voice?.isInRoom() ?: false
    }

    override fun enablePublishAudio(audioSrc: Int) {
        runOnVoice {
            voice?.enablePublishAudio(audioSrc)
        }
    }

    override fun disablePublishAudio(audioSrc: Int) {
        runOnVoice {
            voice?.disablePublishAudio(audioSrc)
        }
    }

    override fun isInRoom(channel: String?): Boolean {
        return voice?.isInRoom(channel) ?: false
    }

    override fun listenLineStreamInfos() {
        runOnVoice {
            voice?.listenLineStreamInfos()
        }
    }

    override fun updateToken(channel: String, token: ByteArray) {
        runOnVoice {
            voice?.updateToken(channel, token)
        }
    }

    /**
     * Under scoped storage a content uri can't be opened as a plain path. In that case the song is
     * first copied into app cache, and the copy's path is played.
     */
    override fun startAudioMixing(
        filePath: String?,
        uri: String?,
        callback: IVoiceService.OnAudioPlayCallback?,
        loop: Boolean
    ) {
        runOnVoice {
            // The copy route needs both a non-empty uri and a scoped-storage device. Otherwise the
            // uri is ignored and filePath is used as it is.
            if (StringUtils.isNotEmpty(uri) && SdkVersionUtils.hasScopedStorage()) {
                try {
                    // Only the last path segment is kept as the cache file name. For example,
                    // "/sdcard/Music/song.mp3" becomes "song.mp3". A null filePath gives null
                    // here, and then nothing is played and the callback is not called.
                    val dirPath = filePath?.split("/")?.last()
                    if (dirPath != null) {
                        val musicFile = File(
                            FileStorageUtils.getInstance().getExternalCacheDir("music"),
                            dirPath
                        )
                        // Copied on every start, so a cached song of the same name or an earlier
                        // broken copy is not played instead.
                        YYFileUtils.copyFileFromUri(Uri.parse(uri), musicFile.absolutePath)
                        voice?.startAudioMixing(musicFile.absolutePath, callback, loop)
                    }

                } catch (e: Exception) {
                    // Failures while finding the cache dir or copying the file are caught here.
                    MLog.error("YYVoiceImpl", e.message)
                    // No file to play: the callback hears the error.
                    voice?.startAudioMixing(null, callback, loop)
                }
            } else {
                voice?.startAudioMixing(filePath, callback, loop)
            }

        }
    }

    override fun pauseAudioMixing() {
        runOnVoice {
            voice?.pauseAudioMixing()
        }
    }

    override fun resumeAudioMixing(uri: Boolean) {
        runOnVoice {
            voice?.resumeAudioMixing(uri)
        }
    }

    override fun stopAudioMixing() {
        runOnVoice {
            voice?.stopAudioMixing()
        }
    }

    override fun adjustAudioMixingVolume(volume: Int) {
        runOnVoice {
            voice?.adjustAudioMixingVolume(volume)
        }
    }

    /**
     * Read directly and not queued, so the value may lag behind mixing commands that are still
     * waiting to run. Returns 0 before init.
     */
    override fun getCurrentPlayerTimeMS(): Long {
        return voice?.getCurrentPlayerTimeMS() ?: 0L
    }

    override fun getTotalPlayTimeMS(): Long {
        return voice?.getTotalPlayTimeMS() ?: 0L
    }

    override fun enableAudioPlaySpectrum(enable: Boolean) {
        runOnVoice {
            voice?.enableAudioPlaySpectrum(enable)
        }
    }

    override fun setMicVolume(volume: Int) {
        voice?.setMicVolume(volume)
    }

    /**
     * The boolean, named volume, is passed through unchanged as the mute flag for each uid in the
     * list.
     */
    override fun muteRemoteAudioStream(uids: MutableList<Long>, volume: Boolean) {
        runOnVoice {
            voice?.muteRemoteAudioStream(uids, volume)
        }
    }

    override fun muteRemoteAudioStream(uid: Long, volume: Boolean) {
        runOnVoice {
            voice?.muteRemoteAudioStream(uid, volume)
        }
    }

    override fun muteAllRemoteAudioStreams(volume: Boolean) {
        runOnVoice {
            voice?.muteAllRemoteAudioStreams(volume)
        }
    }

    /**
     * Returns 0 when there is no instance, without sending anything.
     */
    override fun sendUserAppMsgData(msgData: ByteArray?, uid: Long, playerTs: Long): Int {
        return voice?.sendUserAppMsgData(msgData, uid, playerTs) ?: 0
    }

    override fun publishByMode(mode: Int) {
        voice?.publishByMode(mode)
    }

    override fun setEnableReverb(enable: Boolean) {
        voice?.setEnableReverb(enable)
    }

    /**
     * Copies the nine fields one by one into a new engine parameter object. A field added to
     * either class must also be added here, or it is silently dropped. Returns -1 before init.
     */
    override fun setReverbExParameter(param: ReverbExParameter): Int {
        val p = ThunderRtcConstant.ReverbExParameter()
        p.mRoomSize = param.mRoomSize
        p.mPreDelay = param.mPreDelay
        p.mReverberance = param.mReverberance
        p.mHfDamping = param.mHfDamping
        p.mToneLow = param.mToneLow
        p.mToneHigh = param.mToneHigh
        p.mWetGain = param.mWetGain
        p.mDryGain = param.mDryGain
        p.mStereoWidth = param.mStereoWidth
        return voice?.setReverbExParameter(p) ?: -1
    }

    override fun setEnableEqualizer(enabled: Boolean) {
        voice?.setEnableEqualizer(enabled)
    }

    /**
     * The gains array is handed over unchanged. Its length and ranges are checked, if at all, by
     * YYVoiceImpl. Returns -1 before init.
     */
    override fun setEqGains(gains: IntArray): Int {
        return voice?.setEqGains(gains) ?: -1
    }

    override fun setEnableCompressor(enabled: Boolean) {
        voice?.setEnableCompressor(enabled)
    }

    /**
     * Same mapping as reverb, this time with six fields. Returns -1 before init.
     */
    override fun setCompressorParam(param: CompressorParam): Int {
        val p = ThunderRtcConstant.CompressorParam()
        p.mAttackTime = param.mAttackTime
        p.mKnee = param.mKnee
        p.mMakeupGain = param.mMakeupGain
        p.mRatio = param.mRatio
        p.mReleaseTime = param.mReleaseTime
        p.mThreshold = param.mThreshold
        return voice?.setCompressorParam(p) ?: -1
    }

    override fun setEnableLimiter(enabled: Boolean) {
        voice?.setEnableLimiter(enabled)
    }

    /**
     * Nine fields are copied across, and -1 is returned before init.
     */
    override fun setLimiterParam(param: LimterParam): Int {
        val p = ThunderRtcConstant.LimterParam()
        p.fAttack = param.fAttack
        p.fCeiling = param.fCeiling
        p.fLookahead = param.fLookahead
        p.fLookaheadRatio = param.fLookaheadRatio
        p.fPreGain = param.fPreGain
        p.fRMS = param.fRMS
        p.fRelease = param.fRelease
        p.fStLink = param.fStLink
        p.fThreshold = param.fThreshold
        return voice?.setLimiterParam(p) ?: -1
    }

    override fun setAudioEffect(effect: KtvAudioEffect) {
        voice?.setAudioEffect(effect)
    }

    override fun enableCapturePcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int) {
        voice?.enableCapturePcmDataCallBack(enable, sampleRate, channel)
    }

    override fun enableRenderPcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int) {
        voice?.enableRenderPcmDataCallBack(enable, sampleRate, channel)
    }

    /**
     * Needs no instance, so it works before init. transPCM2AAC below does the same conversion.
     */
    override fun transformPcm2Acc(pcmData: ByteArray?, sampleRate: Int, channel: Int): ByteArray? {
        return AudioUtils.transPCM2AAC(pcmData, sampleRate, channel)
    }

    override fun enableMediaMode(enable: Boolean) {
        runOnVoice {
            voice?.enableMediaMode(enable)
        }
    }

    override fun setSceneId(sceneId: String?, timeoutSecond: Long) {
        runOnVoice {
            voice?.setSceneId(sceneId, timeoutSecond)
        }
    }

    override fun enableAIDenoise(enable: Boolean) {
        runOnVoice {
            voice?.enableAIDenoise(enable)
        }
    }

    /**
     * The first log line is written on the caller's thread and the second when the queued block
     * runs, so the gap between them shows the queue delay. The trailing true is always passed.
     */
    override fun startLive(previewView: View, useFront: Boolean, mode: Int, codeRate: Int) {
        MLog.info(getTAG(this), "startLive previewView")
        runOnVoice {
            MLog.info(getTAG(this), "startLiveInner previewView")
            voice?.startLive(previewView, useFront, mode, codeRate, true)
        }
    }

    override fun stopLive() {
        runOnVoice {
            voice?.stopLive()
        }
    }

    /**
     * codeRate must be one of the WatchCodeRateDefine values. Engine-side code-rate mismatches are
     * reported through callback.
     */
    override fun startWatchLive(
        playView: View,
        roomOwnerUid: Long,
        @WatchCodeRateDefine codeRate: String,
        callback: OnNoMatchCodeRateCallback?
    ) {
        runOnVoice {
            voice?.startWatchLive(playView, roomOwnerUid, codeRate, callback)
        }
    }

    override fun stopWatchLive() {
    }

    override fun stopWatchLive(channelId: String?, anchorUid: Long) {
        runOnVoice {
            voice?.stopWatchLive(channelId, anchorUid)
        }
    }

    /**
     * Registered synchronously. A registration made before init is lost, because voice is still
     * null.
     */
    override fun registerVideoCallback(liveCallback: LiveCallback) {
        voice?.registerVideoCallback(liveCallback)
    }

    override fun registerVoiceCallback(voiceCallBack: VoiceCallBack) {
        voice?.registerVoiceCallback(voiceCallBack)
    }

    override fun pauseLive() {
        voice?.pauseLive()
    }

    override fun resumeLive() {
        voice?.resumeLive()
    }

    /**
     * Returns null before init.
     */
    override fun getRtcEngine(): IVoiceEngine? {
        return voice?.getRtcEngine()
    }

    /**
     * Always builds a fresh wrapper, even before init, when it wraps null. Callers get a non-null
     * IRtcEnginer either way.
     */
    override fun getRtcEngineEx(): IRtcEnginer {
        return RtcEnginerWrapper(voice?.getRtcEngine())
    }

    override fun setMirrorMode(mirrodMode: Int) {
        runOnVoice {
            voice?.setMirrorMode(mirrodMode)
        }
    }

    override fun switchFrontCamera(useFront: Boolean) {
        runOnVoice {
            voice?.switchFrontCamera(useFront)
        }
    }

    override fun registerCameraPreviewCallback(previewCallback: ICameraPreviewCallback) {
        voice?.registerCameraPreviewCallback(previewCallback)
    }

    override fun unregisterCameraPreviewCallback(previewCallback: ICameraPreviewCallback) {
        voice?.unregisterCameraPreviewCallback(previewCallback)
    }

    override fun registerStartCameraPreviewCallback(previewCallback: ICameraPreviewCallback) {
        voice?.registerStartCameraPreviewCallback(previewCallback)
    }

    override fun unregisterStartCameraPreviewCallback(previewCallback: ICameraPreviewCallback) {
        voice?.unregisterStartCameraPreviewCallback(previewCallback)
    }

    /**
     * The new rate is applied later on VoiceExecutor, and a mismatch goes to callback.
     */
    override fun changeWatchLiveCodeRate(
        @WatchCodeRateDefine codeRate: String,
        callback: OnNoMatchCodeRateCallback
    ) {
        runOnVoice {
            voice?.changeWatchLiveCodeRate(codeRate, callback)
        }
    }

    override fun changeShowVideo(show: Boolean) {
        runOnVoice {
            voice?.changeShowVideo(show)
        }
    }

    override fun registerLiveQualityNotify(liveQualityListener: OnLiveQualityListener?) {
        runOnVoice {
            voice?.registerLiveQualityNotify(liveQualityListener)
        }
    }

    override fun unRegisterLiveQualityNotify(liveQualityListener: OnLiveQualityListener?) {
        runOnVoice {
            voice?.unRegisterLiveQualityNotify(liveQualityListener)
        }
    }

    override fun sendRoomNotify(content: String) {
        runOnVoice {
        }
    }

    override fun subscribeOtherRoomVoice(
        otherCid: String,
        uids: MutableList<Long>,
        subscribe: Boolean
    ) {
        runOnVoice {
            voice?.subscribeOtherRoomVoice(otherCid, uids, subscribe)
        }
    }

    override fun unsubscribeOtherRoomVoice(otherCid: String, uids: MutableList<Long>) {
        runOnVoice {
            voice?.unsubscribeOtherRoomVoice(otherCid, uids)
        }
    }

    /**
     * Drops every uid of otherCid. The overload above drops only the listed uids.
     */
    override fun unsubscribeOtherRoomVoice(otherCid: String) {
        runOnVoice {
            voice?.unsubscribeOtherRoomVoice(otherCid)
        }
    }

    override fun unsubscribeAllOtherRoomVoice() {
        runOnVoice {
            voice?.unsubscribeAllOtherRoomVoice()
        }
    }

    override fun deInitVideoEffect() {
        runOnVoice {
            voice?.deInitVideoEffect()
        }
    }

    /**
     * The null check runs inside the posted block. A null config is logged as an error and nothing
     * else happens.
     */
    override fun initVideoEffectConfig(config: VideoEffectConfig?) {
        runOnVoice {
            if (config != null) {
                MLog.info(getTAG(this), "initVideoEffectConfig")
                voice?.initVideoEffectConfig(config)
            } else {
                MLog.error(getTAG(this), "initVideoEffectConfig config is null")
            }
        }
    }

    /**
     * A null effect is dropped without a log, unlike initVideoEffectConfig.
     */
    override fun updateVideoEffect(effect: VideoEffect?) {
        runOnVoice {
            if (effect != null) {
                voice?.updateVideoEffect(effect)
            }
        }
    }

    override fun setVoiceChange(mode: Int) {
        voice?.setVoiceChange(mode)
    }

    override fun setSoundEffect(mode: Int) {
        voice?.setSoundEffect(mode)
    }

    override fun reusePlay(playView: View, remoteUid: Long) {
        runOnVoice {
            voice?.reusePlay(playView, remoteUid)
        }
    }

    /**
     * Fixed values that never consult voice. getVideoMirrorNormalValue returns 2.
     */
    override fun getVideoMirrorOpenValue(): Int {
        return 1
    }

    override fun getVideoMirrorNormalValue(): Int {
        return 2
    }

    /**
     * Each call returns a new view, and this works before init because no engine instance is
     * needed.
     */
    override fun createPreviewView(context: Context?): IThunderPreviewView {
        return ThunderPreviewViewImpl(context)
    }

    override fun createPlayerView(context: Context?): IThunderPlayerView {
        return ThunderPlayerViewImpl(context)
    }

    /**
     * Same conversion as transformPcm2Acc, declared with a non-null return.
     */
    override fun transPCM2AAC(pcmIn: ByteArray?, sampleRate: Int, channel: Int): ByteArray {
        return AudioUtils.transPCM2AAC(pcmIn, sampleRate, channel)
    }

    override fun registerLagCallback(onLagCallback: OnLagCallback) {
        runOnVoice {
            voice?.registerLagCallback(onLagCallback)
        }
    }

    override fun unRegisterLagCallback(onLagCallback: OnLagCallback) {
        runOnVoice {
            voice?.unRegisterLagCallback(onLagCallback)
        }
    }

    override fun handleSpanChannelWatch(
        subscribe: Boolean,
        virtualRoom: String,
        channelOwnerUid: Long
    ) {
        runOnVoice {
            voice?.handleSpanChannelWatch(subscribe, virtualRoom, channelOwnerUid)
        }
    }

    override fun setAnchorLiveQualityLevel(qualityLevel: Int) {
        runOnVoice {
            voice?.setAnchorLiveQualityLevel(qualityLevel)
        }
    }

    /**
     * The comparison with true maps a missing instance to false.
     */
    override fun isJoinChannelSuccess(): Boolean {
        return voice?.isJoinChannelSuccess() == true
    }

    /**
     * Forwards to prefetchStreamInfoByUid with the same uid and list.
     */
    override fun prefetchStremInfo(uid: Long, channelList: MutableList<String>) {
        runOnVoice {
            voice?.prefetchStreamInfoByUid(uid, channelList)
        }
    }

    /**
     * Runs synchronously so the Boolean result can be returned. Returns false before init.
     */
    override fun startAudioSaver(
        fileName: String,
        saverMode: Int,
        fileMode: Int
    ): Boolean {
        return voice?.startAudioSaver(fileName, saverMode, fileMode) ?: false
    }

    override fun stopAudioSaver(): Boolean {
        return voice?.stopAudioSaver() ?: false
    }

    override fun setMiddlewareInfo(s: String) {
        voice?.setMiddlewareInfo(s)
    }

    /**
     * This call and the multi-video methods after it are not posted. They pass views and
     * containers to the engine on the caller's thread.
     */
    override fun initMultipleVideoContainer(
        viewGroup: FrameLayout,
        bgBitmap: Bitmap?,
        eventHandler: IMultiVideoEventHandler?,
        micContainer: ViewGroup?,
        config: MultiVideoConfig
    ) {
        voice?.initMultipleVideoContainer(
            viewGroup,
            bgBitmap,
            eventHandler,
            micContainer,
            config
        )
    }

    override fun updateMultipleVideo(livingUsers: ArrayList<MicInfo>) {
        voice?.updateMultipleVideo(livingUsers)
    }

    override fun registerMultiVideoLayoutChangeListener(
        listener: OnVideoLayoutChangeListener,
        notifyWhenAdd: Boolean
    ) {
        voice?.registerMultiVideoLayoutChangeListener(listener, notifyWhenAdd)
    }

    override fun unRegisterMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener) {
        voice?.unRegisterMultiVideoLayoutChangeListener(listener)
    }

    override fun startCameraPreview(previewView: View, useFront: Boolean) {
        voice?.startCameraPreview(previewView, useFront)
    }

    override fun stopCameraPreview() {
        voice?.stopCameraPreview()
    }

    override fun updateMultiMicStatus(micStatus: ArrayList<MicStatusBean>) {
        voice?.updateMultiMicStatus(micStatus)
    }

    /**
     * Returns null before init, as does getMultiVideoMicView.
     */
    override fun getMultiLiveWatchView(): YYFrameLayout? {
        return voice?.getMultiLiveWatchView()
    }

    override fun getMultiVideoMicView(): YYFrameLayout? {
        return voice?.getMultiVideoMicView()
    }

    override fun updateMultiVideoMini(container: FrameLayout, mini: Boolean) {
        voice?.updateMultiVideoMini(container, mini)
    }

    override fun isTestAudienceWatchSource(): Boolean {
        return voice?.isTestAudienceWatchSource() ?: false
    }

    override fun stopMultiVideo() {
        voice?.stopMultiVideo()
    }

    override fun showLightEffectView(data: MultiVideoLightItemData) {
        voice?.showLightEffectView(data)
    }

    override fun closeLightEffectView() {
        voice?.closeLightEffectView()
    }

    override fun showUserInfoOnMic() {
        voice?.showUserInfoOnMic()
    }

    override fun hideUserInfoOnMic() {
        voice?.hideUserInfoOnMic()
    }

    /**
     * Anchor and Audience roles cast audiencePreviewView to ViewGroup inside the posted block. Any
     * other View type throws ClassCastException on VoiceExecutor, not at the call site.
     */
    override fun startLinkVideo(
        role: LinkMicRoleEnum,
        anchorChannelId: String?,
        otherUid: Long?,
        audiencePreviewView: View,
        listener: OnWatchStateListener?
    ) {
        MLog.info("YYVoiceImpl", "startLinkVideo role:${role}")
        runOnVoice {
            when (role) {
                LinkMicRoleEnum.Anchor -> {
                    // As anchor, it watches the other anchor's video as a link anchor, with
                    // tryWatch set to false.
                    watchOtherAnchorVideo(anchorChannelId, otherUid, audiencePreviewView as ViewGroup, true, false, listener)
                }

                LinkMicRoleEnum.Audience -> {
                    // The listener is stored before the check, so a watch the engine starts later
                    // reports to it.
                    voice?.setWatchStateListener(listener)
                    val isAudienceWatch = voice?.isAudienceWatch(anchorChannelId ?: "")
                    // Source watch starts only when the audience-watch check is null or false and
                    // isSourceWatch is false. For example, false and false watches and reports
                    // false, and true reports true. With false and true, nothing new is watched
                    // and true is reported. With no instance, both checks are null, the comparison
                    // with false fails, and true is reported.
                    if ((isAudienceWatch == null || voice?.isAudienceWatch(anchorChannelId ?: "") == false) &&
                        voice?.isSourceWatch(anchorChannelId ?: "") == false
                    ) {
                        MLog.info("YYVoiceImpl", "startLinkVideo  Audience source watch")
                        watchOtherAnchorVideo(anchorChannelId, otherUid, audiencePreviewView as ViewGroup, false, false, listener)
                        // Goes to the main thread right away, while the watch itself is still
                        // queued. The listener can hear false before the watch begins.
                        postAudienceWatch(false, listener)
                    } else {
                        postAudienceWatch(true, listener)
                    }
                }

                // A linked audience member's only step here is handing over its own preview view.
                LinkMicRoleEnum.LinkMicAudience -> {
                    voice?.setAudiencePreviewView(audiencePreviewView)
                }

                else -> {
                }
            }
        }
    }

    /**
     * Anchor and Audience clear the watch listener before switching to audio. A null channel
     * becomes an empty string. A linked audience member leaves the audio link instead.
     */
    override fun startLinkAudio(role: LinkMicRoleEnum, anchorChannelId: String?, otherUid: Long?) {
        MLog.info("YYVoiceImpl", "startLinkAudio role:${role}")

        runOnVoice {
            when (role) {
                LinkMicRoleEnum.Anchor,LinkMicRoleEnum.Audience -> {
                    voice?.setWatchStateListener(null)
                    voice?.startLinkAudio(role,anchorChannelId?:"", otherUid)
                }

                LinkMicRoleEnum.LinkMicAudience -> {
                    voice?.leaveLinkAudio()
                }

                else -> {}
            }
        }
    }

    /**
     * Each role has its own switch: the anchor switches its watch of otherUid, the linked member
     * stops its own live, and the audience clears its listener first.
     */
    override fun linkSwitchToAudio(
        role: LinkMicRoleEnum,
        anchorChannelId: String?,
        otherUid: Long?
    ) {
        MLog.info("YYVoiceImpl", "linkSwitchToAudio role:${role}")
        runOnVoice {
            when (role) {
                LinkMicRoleEnum.Anchor -> {
                    voice?.switchAnchorToAudio(otherUid)
                }

                LinkMicRoleEnum.LinkMicAudience -> {
                    voice?.stopLive()
                }

                LinkMicRoleEnum.Audience -> {
                    voice?.setWatchStateListener(null)
                    voice?.switchAudienceToAudio(otherUid,anchorChannelId?:"")
                }

                else -> {}
            }
        }
    }

    /**
     * Same role split as startLinkVideo, but the audience branch does not consult isSourceWatch.
     */
    override fun linkSwitchToVideo(
        role: LinkMicRoleEnum,
        anchorChannelId: String?,
        otherUid: Long?,
        audiencePreviewView: View,
        listener: OnWatchStateListener?
    ) {
        MLog.info("YYVoiceImpl", "linkSwitchToVideo role:${role}")
        runOnVoice {
            when (role) {
                LinkMicRoleEnum.Anchor -> {
                    watchOtherAnchorVideo(anchorChannelId, otherUid, audiencePreviewView as ViewGroup, true, false, listener)
                }

                LinkMicRoleEnum.Audience -> {
                    voice?.setWatchStateListener(listener)
                    val isAudienceWatch = voice?.isAudienceWatch(anchorChannelId ?: "")
                    // An audience-watch check of true reports true. Both false and no instance
                    // (null) take the source-watch branch and report false.
                    if (isAudienceWatch != null && voice?.isAudienceWatch(anchorChannelId ?: "") != false) {
                        postAudienceWatch(true, listener)
                    } else {
                        MLog.info("YYVoiceImpl", "linkSwitchToVideo  Audience source watch")
                        watchOtherAnchorVideo(anchorChannelId, otherUid, audiencePreviewView as ViewGroup, false, false, listener)
                        postAudienceWatch(false, listener)
                    }
                }

                LinkMicRoleEnum.LinkMicAudience -> {
                    voice?.setAudiencePreviewView(audiencePreviewView)
                }

                else -> {}
            }
        }
    }

    /**
     * Anchor and Audience both stop watching, then send the hangup notice, with a null channel
     * replaced by an empty string. Audience also clears its listener first. A linked member only
     * stops its own live.
     */
    override fun hangupLinkMic(
        role: LinkMicRoleEnum,
        anchorChannelId: String?,
        otherUid: Long?
    ) {
        MLog.info("YYVoiceImpl", "hangupLinkMic role:" + role + " otherUid:" + otherUid)
        runOnVoice {
            when (role) {
                LinkMicRoleEnum.Anchor -> {
                    voice?.unWatchOtherAnchorVideo(anchorChannelId, otherUid, true)
                    voice?.notifyLinkMicHangup(role, otherUid, anchorChannelId ?: "")
                }

                LinkMicRoleEnum.Audience -> {
                    voice?.setWatchStateListener(null)
                    voice?.unWatchOtherAnchorVideo(anchorChannelId, otherUid, false)
                    voice?.notifyLinkMicHangup(role, otherUid, anchorChannelId ?: "")
                }

                LinkMicRoleEnum.LinkMicAudience -> {
                    voice?.stopLive()
                }
                else -> {}
            }
        }
    }

    /**
     * Not an interface method. It always posts to the main thread and always passes 0 as the
     * second argument. A null listener just makes the posted task do nothing.
     */
    fun postAudienceWatch(isValid: Boolean, listener: OnWatchStateListener?) {
        YYTaskExecutor.postToMainThread(Runnable {
            listener?.onAudienceWatch(isValid, 0)
        })
    }

    /**
     * Unlike the other queries, this falls back to true when there is no instance.
     */
    override fun isAudienceWatch(channelId: String): Boolean {
        return voice?.isAudienceWatch(channelId) ?: true
    }

    override fun isSelfLiving(): Boolean {
        return voice?.isSelfLiving() ?: false
    }

    /**
     * Returns null before init. The setter below is ignored before init.
     */
    override fun getLowerCodeRateFetcher(): IKtvVideoService.LowerCodeRateFetcher? {
        return voice?.getLowerCodeRateFetcher()
    }

    override fun setLowerCodeRateFetcher(fetcher: IKtvVideoService.LowerCodeRateFetcher?) {
        voice?.setLowerCodeRateFetcher(fetcher)
    }

    /**
     * Registration is synchronous. Pass the same object to unregisterRemoteVideoCallback to remove
     * it.
     */
    override fun registerRemoteVideoCallback(previewCallback: IRemoteVideoStatsCallback) {
        voice?.registerRemoteVideoCallback(previewCallback)
    }

    override fun unregisterRemoteVideoCallback(previewCallback: IRemoteVideoStatsCallback) {
        voice?.unregisterRemoteVideoCallback(previewCallback)
    }

    override fun registerLocalVideoCallback(localVideoCallback: ILocalVideoStatsCallback) {
        voice?.registerLocalVideoCallback(localVideoCallback)
    }

    override fun unregisterLocalVideoCallback(localVideoCallback: ILocalVideoStatsCallback) {
        voice?.unregisterLocalVideoCallback(localVideoCallback)
    }

    override fun switchBroadcast() {
        voice?.switchBroadcast()
    }

    /**
     * Read directly. Returns null before init.
     */
    override fun getStreamInfo(): LiveStreamBean? {
        return voice?.getStreamInfo()
    }

    override fun checkPushCdn(streamInfo: String?) {
        runOnVoice {
            voice?.checkPushCdn(streamInfo)
        }
    }

    /**
     * Posted through VoiceExecutor.postSilently rather than runOnVoice, the only method in this
     * class that uses that entry point.
     */
    override fun muteAllRemoteAudioAndVideoStreams(cid: String, mute: Boolean) {
        VoiceExecutor.postSilently {
            voice?.muteAllRemoteAudioAndVideoStreams(cid, mute)
        }
    }

}
