/*
 * Plays one CDN stream line into a view container and turns player events into watch-state
 * changes, callbacks and reports. startWatch waits for the video SDK to initialise, then runs
 * startWatchLive on VoiceExecutor. startWatchLive picks or moves the watching view, applies the
 * config and starts the line with an event handler. That handler writes state, width and height
 * into the shared watch state, forwards audio and video data to the voice callback, and sends
 * status 3 or 4 and errors to a PlayStatusHandler on the main thread. An 8-second main-thread
 * timeout is armed before each start and cleared on first frame, on an accepted idle status, on
 * error, stop or release.
 */
package com.yy.voice.mediav1impl.watcher

import android.view.View
import android.view.ViewGroup
import com.yy.appbase.extensions.onUi
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.hiyo.videorecord.IVideoPlayService
import com.yy.hiyo.videorecord.VideoSdkSoInitCallback
import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.From
import com.yy.hiyo.voice.base.mediav1.bean.State
import com.yy.hiyo.voice.base.mediav1.bean.StateContainer
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.protocal.WatchFail
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.mediav1impl.room.WatchRoomContact
import com.yy.voice.yyvoicemanager.VoiceExecutor
import com.yy.voice.yyvoicemanager.WatchReport
import com.yy.voice.yyvoicemanager.yyvoicesdk.LiveWatchCalls
import com.yy.voice.yyvoicemanager.yyvoicesdk.PlayDurationReporter
import com.yy.voice.yyvoicemanager.yyvoicesdk.PlayStatusHandler
import com.yy.voice.yyvoicemanager.yyvoicesdk.WatchResultCallback
import com.yy.yylite.commonbase.hiido.HiidoStatis
import java.nio.ByteBuffer
import tv.athena.live.api.wath.bean.LineStreamInfo
import tv.athena.live.player.AbsMediaPlayerEventHandler
import tv.athena.live.player.IAthLiveMediaPlayer
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

/**
 * 观看 CDN 流
 **/
class SimpleCdnWatcher(
    cid: String, liveService: ILiveService, state: StateContainer, contact: WatchRoomContact
) : BaseStreamWatcher(cid, liveService, state, contact) {

    /**
     * The cid suffix lets log lines from watchers of different channels be told apart.
     */
    private val tag = "SimpleCdnWatcher_" + cid

    /**
     * 8 * 1000 = 8000 ms, which is also the value sent with the timeout return code.
     */
    private val timeoutMs = 8 * 1000L
    /**
     * 首次播放后置为true, onPlayStatus 状态为1时才处理
     */
    @Volatile
    private var hasConsumeFirstIdle = false

    /**
     * Passes the same callback to statusHandler, so the handler that gets status 3, 4 and errors
     * reports to the same receiver.
     */
    override fun setVoiceCallback(callback: WatchResultCallback?) {
        super.setVoiceCallback(callback)
        statusHandler.setCallback(callback)
    }

    /**
     * Posted with a delay in startWatchLive and removed by cancelTimeout. It runs only if no first
     * frame, accepted idle status, error, stop or release arrives within timeoutMs, and then fails
     * the watch with TIMEOUT.
     */
    private val timeoutRunnable = Runnable {
        HiidoStatis.reportAppMonitorReturnCode("live/streamselect", timeoutMs, "6")
        watchFailCallback()?.onWatchFailCallback(
            watchState(), WatchFail.TIMEOUT, "timeout watch cdn"
        )
    }

    /**
     * In this class it is only fed from Runnables posted to the main thread.
     */
    private val statusHandler: PlayStatusHandler = PlayDurationReporter()

    override fun startWatch(
        vg: ViewGroup, stream: StreamInfo, config: WatchConfig?
    ) {
        super.startWatch(vg, stream, config)
        // The success flag of initComplete is not checked here, so startWatchLive is posted in
        // both cases.
        ServiceManagerProxy.getService(IVideoPlayService::class.java).initVideoPlaySdk(object :
            VideoSdkSoInitCallback {
            override fun initComplete(success: Boolean) {
                VoiceExecutor.post {
                    startWatchLive(vg, stream, config)
                }
            }
        })
    }

    /**
     * The view is resolved, stored and configured before the validity check. An invalid stream
     * therefore still updates watchingView, but it never starts playback or arms the timeout.
     */
    fun startWatchLive(vg: ViewGroup, stream: StreamInfo, config: WatchConfig?) {
        val isValid = isValidCdnStream(stream)
        MLog.info(
            tag, "startWatchLive vg:$vg, stream:$stream, config:$config, mPreLoad:${isPreload()}" + ", isValid:$isValid"
        )
        val view = resolveWatchingView(vg)
        watchState().watchingView = view
        LiveWatchCalls.applyConfig(liveService(), config)
        onWatchViewChanged(view)
        if (!isValid) {
            return
        }

        // A repeat of the current stream does not restart the player. If it is already PLAYING,
        // the stored size is replayed with elapsed 0 and first true, so a new listener learns the
        // current size. If it is still LOADING, nothing is sent, because the start in progress
        // will report.
        if (watchState().watchingStream == stream) {
            MLog.error(tag, "same stream!!!")
            if (watchState().state == State.PLAYING) {
                voiceCallback()?.onVideoSize(
                    uid = stream.uid, width = watchState().width, height = watchState().height, elapsed = 0, first = true
                )
                videoPlayListener()?.onVideoPlay(stream)
            }
            return
        }

        // Stream and LOADING are set before the start, so a second call with the same stream takes
        // the branch above.
        watchState().watchingStream = stream
        watchState().state = State.LOADING

        // Clearing the old timeout before posting keeps at most one pending timeout from this
        // watcher.
        cancelTimeout()
        YYTaskExecutor.postToMainThread(timeoutRunnable, timeoutMs)
        // The casts rely on isValidCdnStream having accepted a CdnStreamInfo. A lineInfo that is
        // not a LineStreamInfo would throw here.
        LiveWatchCalls.startPlayLine(
            liveService(), view, cid(), (stream as CdnStreamInfo).lineInfo as LineStreamInfo, true,  object : AbsMediaPlayerEventHandler() {
                override fun onVideoPlay(
                    player: IAthLiveMediaPlayer?, width: Int, height: Int, elapsed: Int
                ) {
                    super.onVideoPlay(player, width, height, elapsed)
                    MLog.info(
                        tag,
                        "onVideoPlay player:$player, w:$width, h:$height, elapsed:$elapsed" + "，${watchState().watchingView?.isShown}, ${watchState().watchingView?.width}, ${watchState().watchingView?.height}"
                    )

                    // Without this the player would not deliver onRecvMediaExtraInfo for this
                    // line.
                    player?.enableMediaExtraInfoCallBack(true)

                    watchState().state = State.PLAYING

                    watchState().width =width
                    watchState().height=height

                    voiceCallback()?.onVideoSize(
                        uid = stream.uid, width = width, height = height, elapsed = elapsed, first = true
                    )
                    videoPlayListener()?.onVideoPlay(stream)

                    // Set only after the first frame, so status 1 arriving earlier is ignored.
                    hasConsumeFirstIdle = true
                    cancelTimeout()

                    // Listeners are notified after state and size are written, so they see PLAYING
                    // with the new size.
                    notifyWatchState(watchState())
                }

                override fun onVideoSizeChanged(
                    player: IAthLiveMediaPlayer?, width: Int, height: Int
                ) {
                    super.onVideoSizeChanged(player, width, height)
                    MLog.info(tag, "onVideoSizeChanged player:$player, w:$width, h:$height")

                    // Unlike onVideoPlay, this sends no first flag. The size is stored so a later
                    // same-stream call replays the latest size.
                    voiceCallback()?.onVideoSize(
                        uid = stream.uid, width = width, height = height, elapsed = 0
                    )
                    watchState().width = width
                    watchState().height = height
                    videoSizeListener()?.onVideoSizeChangeListener(
                        stream.uid, width, height, 0
                    )
                }

                override fun onPlayerError(
                    player: IAthLiveMediaPlayer?, what: Int, extra: Int
                ) {
                    super.onPlayerError(player, what, extra)
                    MLog.error(tag, "onPlayerError what:$what, ext:$extra, player:$player")
                    // The CDN failure flag is set on the player config before the fail callback
                    // runs, so code reacting to the failure can see it.
                    playerState().config().setCdnHasPlayFail(true)
                    watchFailCallback()?.onWatchFailCallback(
                        watchState(), WatchFail.PLAY_ERROR, "watch cdn error, what:$what, extra:$extra"
                    )
                    cancelTimeout()
                    //置为false用来不执行onPlayStatus中status为1的逻辑
                    hasConsumeFirstIdle = false
                    // An error reaches statusHandler as status 4 with reason -1, the same
                    // main-thread path as a real status 4.
                    YYTaskExecutor.postToMainThread(Runnable {
                        statusHandler.onPlayStatus(4, -1)
                    })
                }

                override fun onPlayStatus(player: IAthLiveMediaPlayer?, status: Int, reason: Int) {
                    super.onPlayStatus(player, status, reason)
                    MLog.info(
                        tag,
                        "onPlayStatus player:$player, status:$status, reason:$reason" + " mHasConsumeFirstIdle:$hasConsumeFirstIdle"
                    )
                    // Only statuses 4 and above are sent to the monitor, with the status number as
                    // the return code.
                    if (status >= 4) {
                        HiidoStatis.reportAppMonitorReturnCode("live/playstatus", 0L, status.toString())
                    }
                    when (status) {
                        // Status 1 counts only after the first frame, and only when config is null
                        // or not first-idle. For example, with config null after onVideoPlay,
                        // status 1 cancels the timeout and calls onOwnerStream(uid, true).
                        1 ->
                            if (hasConsumeFirstIdle) {
                                if (config == null || !config.isFirstIdle()) {
                                    cancelTimeout()
                                    voiceCallback()?.onOwnerStream(stream.uid, true)
                                }
                            }

                        // Posting to the main thread keeps every statusHandler call on one thread,
                        // matching the error path.
                        3, 4 -> YYTaskExecutor.postToMainThread(Runnable {
                            statusHandler.onPlayStatus(status, reason)
                        })
                    }
                }

                override fun onAudioPlayData(
                    player: IAthLiveMediaPlayer?, data: ByteArray?, cpt: Long, pts: Long, duration: Long
                ) {
                    super.onAudioPlayData(player, data, cpt, pts, duration)
                    voiceCallback()?.onAudioPlayData(data, cpt, pts, stream.uid.toLong(), duration)
                }

                override fun onPlayVolumeIndication(
                    player: IAthLiveMediaPlayer?, speakers: ArrayList<out ProxyAudioVolumeInfo>?, totalVolume: Int
                ) {
                    super.onPlayVolumeIndication(player, speakers, totalVolume)
                    voiceCallback()?.onPlayVolumeIndication(player, speakers, totalVolume)
                }

                override fun onAudioPlaySpectrumData(player: IAthLiveMediaPlayer?, data: ByteArray?) {
                    super.onAudioPlaySpectrumData(player, data)
                    voiceCallback()?.onAudioPlaySpectrumData(data)
                }

                override fun onAudioRenderPcmData(
                    player: IAthLiveMediaPlayer?,
                    data: ByteArray?,
                    dataSize: Int,
                    duration: Long,
                    sampleRate: Int,
                    channel: Int
                ) {
                    super.onAudioRenderPcmData(player, data, dataSize, duration, sampleRate, channel)
                    voiceCallback()?.onAudioRenderPcmData(data, dataSize, duration, sampleRate, channel)
                }

                override fun onRecvMediaExtraInfo(
                    player: IAthLiveMediaPlayer?,
                    uid: String?,
                    data: ByteBuffer?,
                    dataLen: Int
                ) {
                    super.onRecvMediaExtraInfo(player, uid, data, dataLen)
                    voiceCallback()?.onMediaExtraInfo(uid, data, dataLen)
                }
            },
            watchState().from.source,
            playerState().config()
        )
    }

    /**
     * The timeout is cancelled first so it cannot fire after END. watchingStream is cleared so the
     * next start with the same stream really restarts. The view is cleared after stopPlayLine, so
     * the next resolveWatchingView uses the new container directly.
     */
    override fun stopWatchLive() {
        MLog.info(tag, "stopWatchLive v:${watchState().watchingView}")
        cancelTimeout()
        watchState().state = State.END
        hasConsumeFirstIdle = false
        watchState().watchingStream = null
        if (watchState().watchingView != null) {
            LiveWatchCalls.stopPlayLine(liveService(), watchState().watchingView!!, watchState().from)
            watchState().watchingView = null
        }
    }

    /**
     * Preload needs a valid CDN stream and a container. It marks the watcher as preloading and
     * then follows the normal start path with a null config, so status 1 after the first frame
     * always reports the owner stream.
     */
    override fun preLoad(stream: StreamInfo, group: ViewGroup?) {
        val isValid = isValidCdnStream(stream)
        MLog.info(tag, "preLoad stream mPre:$group, isValid:$isValid")
        if (isValid && group != null) {
            setPreloading(true)
            setPreloadStream(stream)
            startWatch(group, stream, null)
        }
    }

    private fun isValidCdnStream(stream: StreamInfo): Boolean {
        // Both the type and the stream's own isValid must pass.
        return stream is CdnStreamInfo && stream.isValid()
    }

    /**
     * There are three cases for an existing view. The same container is used as is, and a view
     * already inside vg is kept. Otherwise the view is moved: for example, view V inside container
     * A with new vg B has V removed from A and added to B on the UI thread, and V is returned.
     * With no existing view, vg itself becomes the watching view.
     */
    private fun resolveWatchingView(vg: ViewGroup): ViewGroup {
        return watchState().watchingView?.let {
            return if (vg == it) {
                //view一样
                vg
            } else if (it.parent == vg) {
                //父控件一样
                it
            } else {
                //把已有的观看view移到新的容器中
                onUi {
                    // A failed removal is rethrown only in a local build. Otherwise it is logged
                    // and addView is still attempted.
                    if (it.parent != null && it.parent is ViewGroup) {
                        try {
                            (it.parent as ViewGroup).removeView(it)
                        } catch (e: Exception) {
                            MLog.error("removeSelfFromParent", e)
                            if (RuntimeContext.isLocalBuild()) {
                                throw e
                            }
                        }
                    }
                    // MATCH_PARENT makes the moved view fill its new container.
                    vg.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
                it
            }
        } ?: vg
    }

    /**
     * Clearing the watching flag before reporting and zeroing both times means a later call skips
     * the report.
     */
    override fun onRelease() {
        super.onRelease()
        cancelTimeout()
        //需要做判断避免重复上报
        if (isWatching()) {
            setWatching(false)
            reportStats()
            setStartTimeMs(0)
            setEndTimeMs(0)
        }
    }

    private fun reportStats() {
        // A duration is reported only when both times are set and end is after start. For example,
        // start 1000 and end 5000 give 4000, while start 5000 and end 0 give 0.
        val duration = if (startTimeMs() > 0 && endTimeMs() > 0 && endTimeMs() > startTimeMs()) {
            //避免startTimeMs > endTimeMs的可能性
            (endTimeMs() - startTimeMs())
        } else {
            0L
        }

        // "0" marks automatic bitrate and "1" a manual choice.
        val man = if (isAutoBitrate()) "0" else "1"
        when (watchState().from) {
            From.NORMAL, From.CHANGE_CODE_RATE -> {
                // A code rate of 24 adds "/1". Any other rate, or no current code rate, adds "/0".
                WatchReport.reportWatchTime(man, if (currentCodeRate()?.rate() == 24) "/1" else "/0", duration)
            }

            // Preview sources use a separate report. All other sources report nothing.
            From.EXT_LIST_PREVIEW, From.EXT_PREVIEW -> {
                WatchReport.reportPreviewTime(man, duration)
            }

            else -> {
            }
        }
    }

    private fun cancelTimeout() {
        YYTaskExecutor.removeRunnableFromMainThread(timeoutRunnable)
    }

    private fun onWatchViewChanged(view: View) {
    }

}
