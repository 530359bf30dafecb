// Stand-in for the voice base API: the voice and KTV-video service interfaces the app calls.
package com.yy.hiyo.voice.base.channelvoice

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.live.LiveCallback
import com.yy.appbase.unifyconfig.config.MultiVideoLightItemData
import com.yy.base.memoryrecycle.views.YYFrameLayout
import com.yy.hago.media.MediaEntity
import com.yy.hiyo.voice.base.bean.*
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.roomvoice.OnLiveQualityListener

interface IVoiceService {
    /** What a music mix reports: started, ended (finished or stopped), failed. */
    interface OnAudioPlayCallback {
        fun onAudioPlayStart()

        fun onAudioPlayEnd()

        fun onAudioPlayError(errorCode: Int)
    }

    fun getRtcEngine(): IVoiceEngine?
    fun getRtcEngineEx(): IRtcEnginer
    fun stopSendMediaExtraInfo(bizCode: Int)
    fun startSendMediaExtraInfo(data: MediaEntity)
    fun registerMediaExtraInfoReceiver(bizCode: Int, listener: OnRecvMediaExtraInfoListener)
    fun unRegisterMediaExtraInfoReceiver(bizCode: Int, listener: OnRecvMediaExtraInfoListener)
    fun updateUserSpeaking(newVolumeDate: HashMap<Long, Int>)
    fun init(context: Context?)
    fun joinNonMultiRoom(channel: String, uid: Long, voiceCallBack: VoiceCallBack)
    fun exitChannel(channelId: String?)
    fun isAudioPublishEnabled(audioSrc: Int): Boolean
    fun isAudioPublishDisabled(audioSrc: Int): Boolean
    fun isInRoom(): Boolean
    fun enablePublishAudio(audioSrc: Int)
    fun disablePublishAudio(audioSrc: Int)
    fun isInRoom(channel: String?): Boolean
    fun updateToken(channel: String, token: ByteArray)
    fun startAudioMixing(filePath: String?, uri: String?, callback: IVoiceService.OnAudioPlayCallback?, loop: Boolean)
    fun pauseAudioMixing()
    fun resumeAudioMixing(uri: Boolean)
    fun stopAudioMixing()
    fun adjustAudioMixingVolume(volume: Int)
    fun getCurrentPlayerTimeMS(): Long
    fun getTotalPlayTimeMS(): Long
    fun enableAudioPlaySpectrum(enable: Boolean)
    fun setMicVolume(volume: Int)
    fun muteRemoteAudioStream(uids: MutableList<Long>, volume: Boolean)
    fun muteRemoteAudioStream(uid: Long, volume: Boolean)
    fun muteAllRemoteAudioStreams(volume: Boolean)
    fun sendUserAppMsgData(msgData: ByteArray?, uid: Long, playerTs: Long): Int
    fun publishByMode(mode: Int)
    fun setEnableReverb(enable: Boolean)
    fun setReverbExParameter(param: ReverbExParameter): Int
    fun setEnableEqualizer(enabled: Boolean)
    fun setEqGains(gains: IntArray): Int
    fun setEnableCompressor(enabled: Boolean)
    fun setCompressorParam(param: CompressorParam): Int
    fun setEnableLimiter(enabled: Boolean)
    fun setLimiterParam(param: LimterParam): Int
    fun setAudioEffect(effect: KtvAudioEffect)
    fun enableCapturePcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int)
    fun enableRenderPcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int)
    fun transformPcm2Acc(pcmData: ByteArray?, sampleRate: Int, channel: Int): ByteArray?
    fun enableMediaMode(enable: Boolean)
    fun setSceneId(sceneId: String?, timeoutSecond: Long)
    fun enableAIDenoise(enable: Boolean)
    fun registerVoiceCallback(voiceCallBack: VoiceCallBack)
    fun sendRoomNotify(content: String)
    fun subscribeOtherRoomVoice(otherCid: String, uids: MutableList<Long>, subscribe: Boolean)
    fun unsubscribeOtherRoomVoice(otherCid: String, uids: MutableList<Long>)
    fun unsubscribeOtherRoomVoice(otherCid: String)
    fun unsubscribeAllOtherRoomVoice()
    fun setVoiceChange(mode: Int)
    fun setSoundEffect(mode: Int)
    fun transPCM2AAC(pcmIn: ByteArray?, sampleRate: Int, channel: Int): ByteArray
    fun registerLagCallback(onLagCallback: OnLagCallback)
    fun unRegisterLagCallback(onLagCallback: OnLagCallback)
    fun handleSpanChannelWatch(subscribe: Boolean, virtualRoom: String, channelOwnerUid: Long)
    fun isJoinChannelSuccess(): Boolean
    fun startAudioSaver(fileName: String, saverMode: Int, fileMode: Int): Boolean
    fun stopAudioSaver(): Boolean
    fun setMiddlewareInfo(s: String)
    fun muteAllRemoteAudioAndVideoStreams(cid: String, mute: Boolean)
}

interface IKtvVideoService {
    interface LowerCodeRateFetcher

    fun watchOtherAnchorVideo(channelId: String?, anchorUid: Long?, container: ViewGroup?, isLinkAnchor: Boolean, tryWatch: Boolean, listener: OnWatchStateListener?)
    fun unWatchOtherAnchorVideo(channelId: String?, anchorUid: Long?, isAnchor: Boolean)
    fun useMask(effect: MaskInfo?, callback: ICommonCallback<Boolean>?)
    fun userArGift(path: String, callback: ICommonCallback<String>?)
    fun audienceCheckWatchLinkValid(channelId: String?, anchorUid: Long?, sessionId: String?, sessionUid: Long?, svcCallback: ICommonCallback<Boolean>?)
    fun bizStopLinkMic()
    fun interceptVideo(interceptVideo: Boolean)
    fun listenLineStreamInfos()
    fun startLive(previewView: View, useFront: Boolean, mode: Int, codeRate: Int)
    fun stopLive()
    fun startWatchLive(playView: View, roomOwnerUid: Long, @WatchCodeRateDefine codeRate: String, callback: OnNoMatchCodeRateCallback?)
    fun stopWatchLive()
    fun stopWatchLive(channelId: String?, anchorUid: Long)
    fun registerVideoCallback(liveCallback: LiveCallback)
    fun pauseLive()
    fun resumeLive()
    fun setMirrorMode(mirrodMode: Int)
    fun switchFrontCamera(useFront: Boolean)
    fun registerCameraPreviewCallback(previewCallback: ICameraPreviewCallback)
    fun unregisterCameraPreviewCallback(previewCallback: ICameraPreviewCallback)
    fun registerStartCameraPreviewCallback(previewCallback: ICameraPreviewCallback)
    fun unregisterStartCameraPreviewCallback(previewCallback: ICameraPreviewCallback)
    fun changeWatchLiveCodeRate(@WatchCodeRateDefine codeRate: String, callback: OnNoMatchCodeRateCallback)
    fun changeShowVideo(show: Boolean)
    fun registerLiveQualityNotify(liveQualityListener: OnLiveQualityListener?)
    fun unRegisterLiveQualityNotify(liveQualityListener: OnLiveQualityListener?)
    fun deInitVideoEffect()
    fun initVideoEffectConfig(config: VideoEffectConfig?)
    fun updateVideoEffect(effect: VideoEffect?)
    fun reusePlay(playView: View, remoteUid: Long)
    fun getVideoMirrorOpenValue(): Int
    fun getVideoMirrorNormalValue(): Int
    fun createPreviewView(context: Context?): IThunderPreviewView
    fun createPlayerView(context: Context?): IThunderPlayerView
    fun setAnchorLiveQualityLevel(qualityLevel: Int)
    fun prefetchStremInfo(uid: Long, channelList: MutableList<String>)
    fun initMultipleVideoContainer(viewGroup: FrameLayout, bgBitmap: Bitmap?, eventHandler: IMultiVideoEventHandler?, micContainer: ViewGroup?, config: MultiVideoConfig)
    fun updateMultipleVideo(livingUsers: ArrayList<MicInfo>)
    fun registerMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener, notifyWhenAdd: Boolean)
    fun unRegisterMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener)
    fun startCameraPreview(previewView: View, useFront: Boolean)
    fun stopCameraPreview()
    fun updateMultiMicStatus(micStatus: ArrayList<MicStatusBean>)
    fun getMultiLiveWatchView(): YYFrameLayout?
    fun getMultiVideoMicView(): YYFrameLayout?
    fun updateMultiVideoMini(container: FrameLayout, mini: Boolean)
    fun isTestAudienceWatchSource(): Boolean
    fun stopMultiVideo()
    fun showLightEffectView(data: MultiVideoLightItemData)
    fun closeLightEffectView()
    fun showUserInfoOnMic()
    fun hideUserInfoOnMic()
    fun startLinkVideo(role: LinkMicRoleEnum, anchorChannelId: String?, otherUid: Long?, audiencePreviewView: View, listener: OnWatchStateListener?)
    fun startLinkAudio(role: LinkMicRoleEnum, anchorChannelId: String?, otherUid: Long?)
    fun linkSwitchToAudio(role: LinkMicRoleEnum, anchorChannelId: String?, otherUid: Long?)
    fun linkSwitchToVideo(role: LinkMicRoleEnum, anchorChannelId: String?, otherUid: Long?, audiencePreviewView: View, listener: OnWatchStateListener?)
    fun hangupLinkMic(role: LinkMicRoleEnum, anchorChannelId: String?, otherUid: Long?)
    fun isAudienceWatch(channelId: String): Boolean
    fun isSelfLiving(): Boolean
    fun getLowerCodeRateFetcher(): IKtvVideoService.LowerCodeRateFetcher?
    fun setLowerCodeRateFetcher(fetcher: IKtvVideoService.LowerCodeRateFetcher?)
    fun registerRemoteVideoCallback(previewCallback: IRemoteVideoStatsCallback)
    fun unregisterRemoteVideoCallback(previewCallback: IRemoteVideoStatsCallback)
    fun registerLocalVideoCallback(localVideoCallback: ILocalVideoStatsCallback)
    fun unregisterLocalVideoCallback(localVideoCallback: ILocalVideoStatsCallback)
    fun switchBroadcast()
    fun getStreamInfo(): LiveStreamBean?
    fun checkPushCdn(streamInfo: String?)
}
