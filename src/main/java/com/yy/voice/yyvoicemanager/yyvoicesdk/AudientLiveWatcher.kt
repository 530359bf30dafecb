/*
 * Runs an audience's live-stream watch through a small state machine. It registers a broadcast and
 * a line-info listener for a channel and collects the recommended stream lines. It then plays a
 * non-Thunder (CDN) line that matches the requested rate, through LiveWatchCalls into a view. The
 * state field links the steps: changeToVideo moves it to requesting, the recommend callback moves
 * it to watching, and stopWatchLive and reset return it to idle. Two 10 s timers guard the flow:
 * line selection, and CDN load, which the first onVideoPlay cancels. A player error is either
 * reported or, when auto change is on, retried on the next untried CDN definition.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.yy.appbase.abtest.newab.NewABDefine
import com.yy.appbase.extensions.setInvisibleRight
import com.yy.appbase.extensions.setVisibleRight
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.SettingFlags
import com.yy.base.utils.SystemUtils
import com.yy.base.utils.ToastUtils
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.yyvoicemanager.WatchReport
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.ifoice.WatchStateListener
import com.yy.yylite.commonbase.hiido.HiidoStatis
import java.nio.ByteBuffer
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.wath.AudienceCDNStatus
import tv.athena.live.api.wath.MediaProtocol
import tv.athena.live.api.wath.bean.LineStreamInfo
import tv.athena.live.player.AbsMediaPlayerEventHandler
import tv.athena.live.player.IAthLiveMediaPlayer
import tv.athena.live.player.bean.ATHLiveMixVideoInfo
import tv.athena.live.player.bean.ATHMixLayoutVideoInfo
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

/**
 * The constructor argument only seeds statsReporter. reset nulls it, so nothing more is reported
 * after a reset until it is assigned again.
 */
open class AudientLiveWatcher(statsReporter: WatchResultCallback?) : AudienceWatcher {
    /**
     * The line now being played. switchToStream sets it before playback starts and stopWatchLive
     * clears it. The CDN END handler uses null to tell whether a line was ever chosen.
     */
    @Volatile
    var lastWatchInfo: LineStreamInfo? = null
        private set
    /**
     * Stream definitions that already failed during automatic CDN fallback. Cleared by
     * listenLineInfo and reset, so each line is tried at most once per registration.
     */
    private val triedStreamDefinitions = hashSetOf<String?>()
    /**
     * Guards audienceLineInfos, which the recommend callback replaces while startWatchLive and the
     * error handler iterate it. triedStreamDefinitions is not guarded by this lock.
     */
    private val lock = Any()
    /**
     * Holds one of the STATE_* constants. Transitions are plain writes with no compare-and-set, so
     * each callback re-checks the state when it runs.
     */
    @Volatile
    protected var state = 0
    private var watchListener: WatchErrorListener? = null
    protected var liveService: ILiveService? = null
        private set
    private var watcherListener: WatcherListener? = null
    protected var watchView: View? = null
        private set

    @Volatile
    private var roomOwnerUid: Long = 0

    @Volatile
    private var isChangingRate = false
    @Volatile
    private var channelId: String? = null
    var statsReporter: WatchResultCallback? = null
    private var rateListener: CodeRateListener? = null
    /**
     * The latest recommended lines. Each onRecommendLineStream replaces the whole list and
     * stopWatchLive clears it. changeToVideo reads it outside the lock.
     */
    val audienceLineInfos = mutableListOf<LineStreamInfo>()
    private var isStopped = false
    /** 禁止cdn切线 */
    private var forbidCdnChange = false

    private var watchStateListener: WatchStateListener? = null

    /**
     * 10秒超时任务
     */
    @Volatile
    private var enableTimeoutTask = true

    /**
     * 播放失败时自动切cdn
     */
    @Volatile
    private var enableAutoChangeCdn = false
    /**
     * Set by onVideoPlay or by the first status-1 callback. If no onVideoPlay came first, that
     * first status 1 only sets this flag and reports nothing.
     */
    @Volatile
    private var hasPlayed = false
    /**
     * Fires 10 s after startTimeoutCountDown unless one of these removes it first: a recommend
     * list, a CDN END while requesting, startWatchLive, stopWatchLive or reset. It raises error -2
     * only in the requesting state; otherwise it just records return code 5.
     */
    private val timeoutTask = Runnable {
        MLog.info(TAG, "mTimeOutTask state:$state")
        if (state == STATE_REQUESTING_LINE_INFO) {
            HiidoStatis.reportAppMonitorReturnCode("live/streamselect", 10000L, "4")
            watchListener?.onWatchError(-2, "timeout and not origin")
        } else {
            HiidoStatis.reportAppMonitorReturnCode("live/streamselect", 10000L, "5")
        }
    }

    /**
     * Receives status 3 and 4 callbacks and the watch-stop notice, each through a posted task.
     */
    private val statusReporter: PlayStatusHandler = PlayDurationReporter()

    /**
     * Notification needed when loadCdn timeout
     */
    private val loadCdnTimeoutMs = 10000L
    /**
     * Posted by each switchToStream. If onVideoPlay, a handled player error or reset does not
     * cancel it within loadCdnTimeoutMs, it raises error -8 and reports a failed CDN load.
     */
    private val loadCdnTimeoutTask = Runnable {
        val msg ="mLoadCdnTimeoutTask execute info:$lastWatchInfo, state:$state"
        MLog.error(TAG, msg)
        watchListener?.onWatchError(-8, msg)
        WatchReport.reportLoadCdn("1")
    }
    private fun cancelLoadCdnTimeout() {
        YYTaskExecutor.removeRunnableFromMainThread(loadCdnTimeoutTask)
    }
    /**
     * Result of registerBroadcast. A non-zero result or unavailability while requesting raises
     * error -7. A non-zero result while idle, or unavailability in any other state including
     * watching, parks the state at STATE_NEED_WATCH_VIDEO, so the next changeToVideo listens
     * again.
     */
    private val lineInfoCallback: IDataCallback<Int> = object : IDataCallback<Int> {
        override fun onDataLoaded(res: Int) {
            MLog.info(TAG, "onDataLoaded result:$res, state:$state")
            if (state == STATE_REQUESTING_LINE_INFO) {
                if (res != 0) {
                    watchListener?.onWatchError(-7, "register listener onDataLoaded:$res")
                }
            } else if (state == STATE_IDLE) {
                if (res != 0) {
                    state = STATE_NEED_WATCH_VIDEO
                }
            }
        }

        override fun onDataNotAvailable(errorCode: Int, desc: String) {
            MLog.info(TAG, "onDataNotAvailable errorCode:$errorCode, desc:$desc, state:$state")
            if (state == STATE_REQUESTING_LINE_INFO) {
                watchListener?.onWatchError(-7, "register listener onDataNotAvailable :$errorCode, desc:$desc")
            } else {
                state = STATE_NEED_WATCH_VIDEO
            }
        }
    }

    init {
        this.statsReporter = statsReporter
    }
    /**
     * Teardown order: stop playback if a line is playing or was already chosen while still
     * requesting; then drop the listener, tried definitions, broadcast registration and reporter;
     * then cancel both timers. stopWatchLive runs before statsReporter is nulled, so its final
     * reports still go out.
     */
    override fun reset() {

        AudienceWatcher.removeListener(this)
        // && binds tighter than ||, so this reads: watching, or (a line was chosen and the state
        // is still requesting).
        if (state == STATE_WATCHING || lastWatchInfo != null && state == STATE_REQUESTING_LINE_INFO) {
            stopWatchLive(roomOwnerUid, true)
        }
        state = STATE_IDLE
        watchListener = null
        triedStreamDefinitions.clear()
        unregisterListener()
        statsReporter?.onVideoPlaying(false)
        statsReporter = null
        YYTaskExecutor.removeRunnableFromMainThread(timeoutTask)
        cancelLoadCdnTimeout()
    }

    override fun setWatchErrorListener(listener: WatchErrorListener?) {
        watchListener = listener
    }

    override fun setRateListener(listener: CodeRateListener?) {
        rateListener = listener
    }

    /**
     * Stores the service and the channel, which later callbacks compare against. It clears the
     * tried definitions and registers both listeners, but does not change state.
     */
    open fun listenLineInfo(channelId: String?, service: ILiveService?) {
        MLog.info(TAG, "listenerLineInfo channel:$channelId, cur:$state")
        liveService = service
        this.channelId = channelId
        triedStreamDefinitions.clear()
        registerLineInfoListener()
        registerBroadcast()
    }

    /**
     * startTime is captured once per registration, so every cost reported from these callbacks is
     * measured from this call.
     */
    private fun registerLineInfoListener() {
        val startTime = SystemClock.elapsedRealtime()
        LiveWatchCalls.setLineInfoListener(liveService) {
            it.onAudienceLineStreamInfoArrive { lineStreams ->
                MLog.info(TAG, "onAudienceLineStreamInfoArrive list:$lineStreams")
            }
            it.onAudienceLineStreamLeave { lineStreams ->
                MLog.info(TAG, "onAudienceLineStreamLeave list:$lineStreams")
            }
            it.onRecommendLineStream { lineStreams ->
                val cost = SystemClock.elapsedRealtime() - startTime
                MLog.info(TAG, "onRecommendLineStream list:$lineStreams, mCurState:$state")
                if (isStopped) {
                    return@onRecommendLineStream
                }
                // Only the first line's streamRoomId is checked against channelId. An empty list
                // skips the check and reaches the error path below.
                if (!lineStreams.isNullOrEmpty()) {
                    val info = lineStreams[0]
                    if (info?.streamRoomId != channelId) {
                        MLog.error(TAG, "onRecommendLineStream sid not equal!!!")
                        return@onRecommendLineStream
                    }
                }
                YYTaskExecutor.removeRunnableFromMainThread(timeoutTask)
                var infoEmpty = false
                var ownerUid: Long = 0
                // The list is stored even when not requesting, so a later changeToVideo can use
                // the cached lines directly.
                synchronized(lock) {
                    audienceLineInfos.clear()
                    audienceLineInfos.addAll(lineStreams)
                    infoEmpty = audienceLineInfos.isEmpty()
                    // The owner uid is the first joinUid of the first line, or 0 when missing. A 0
                    // uid is treated like an empty list below.
                    ownerUid = audienceLineInfos.firstOrNull()?.joinUids?.firstOrNull()?:0L
                }
                if (state != STATE_REQUESTING_LINE_INFO) {
                    return@onRecommendLineStream
                }
                // The state becomes watching even when the list was empty or had no owner uid; in
                // that case error -6 is raised as well.
                state = STATE_WATCHING
                if (!infoEmpty && ownerUid > 0) {
                    HiidoStatis.reportAppMonitorReturnCode("live/streamselect", cost, "0")
                    statsReporter?.onOwnerStream("$ownerUid", false)
                } else {
                    HiidoStatis.reportAppMonitorReturnCode("live/streamselect", cost, "1")
                    MLog.error(TAG, "no match line info!!!")
                    watchListener?.onWatchError(-6, "recomment list empty")
                }
            }
            // END while idle with video open marks a definition change before watching, and
            // changeToVideo then reports old version. END while requesting cancels the selection
            // timeout and raises -5 if no line was chosen, or -4 if one was.
            it.onAudienceCDNStatus { status: AudienceCDNStatus ->
                MLog.info(
                    TAG,
                    "onAudienceCDNStatus $status, mCur:$state, videoOpen:${videoOpenChecker?.isVideoOpen()}"
                )
                if (videoOpenChecker?.isVideoOpen() == true && state == STATE_IDLE
                    && status === AudienceCDNStatus.END
                ) {
                    state = STATE_FIRST_WATCH_AFTER_CHANGE_DEF
                } else if (state == STATE_REQUESTING_LINE_INFO && status === AudienceCDNStatus.END) {
                    val cost = SystemClock.elapsedRealtime() - startTime
                    HiidoStatis.reportAppMonitorReturnCode("live/streamselect", cost, "2")
                    YYTaskExecutor.removeRunnableFromMainThread(timeoutTask)
                    if (lastWatchInfo == null) {
                        notifyOldVersion()
                    } else {
                        watchListener?.onWatchError(-4, "start watching but cdn invoke end error!!")
                    }
                }
            }
        }
    }

    private fun notifyOldVersion() {
        watchListener?.onWatchError(-5, "old version live")
    }

    /**
     * Scans the non-Thunder lines. The last one whose streamDefinition equals codeRate is played;
     * failing that, the last non-matching CDN line. For example, with lines [Thunder, cdn hd, cdn
     * sd], codeRate sd plays sd, and codeRate uhd also plays sd as the fallback. The
     * streamDefinition argument is only logged, and codes 0, 1 and 4 record which branch ran.
     */
    override fun startWatchLive(roomLiveService: ILiveService?, watchView: View, roomOwnerUid: Long, streamDefinition: String,
                            codeRate: String, callback: OnNoMatchCodeRateCallback?) {
        liveService = roomLiveService
        this.watchView = watchView
        this.roomOwnerUid = roomOwnerUid
        var newInfo: LineStreamInfo? = null
        var takeCdnInfo: LineStreamInfo? = null
        // Cancels the selection timeout first, so it cannot raise an error after a watch has been
        // explicitly started.
        YYTaskExecutor.removeRunnableFromMainThread(timeoutTask)
        synchronized(lock) {
            for (info in audienceLineInfos) {
                if (!isThunderProtocol(info)) {
                    // cdn
                    if (codeRate == info.streamDefinition) {
                        takeCdnInfo = info
                    } else {
                        newInfo = info
                    }
                }
            }
        }
        MLog.info(TAG, "startWatchLive roomOwnerUid:$roomOwnerUid, channel:$streamDefinition, codeRate:$codeRate, mAudientInfo:$newInfo, mTargetCdnInfo:$takeCdnInfo")
        val code: Int
        if (takeCdnInfo != null && !forbidCdnChange) {
            switchToStream(takeCdnInfo!!, watchView, callback)
            code = 0
        } else if (newInfo != null && !forbidCdnChange) {
            switchToStream(newInfo!!, watchView, callback)
            code = 1
        } else {
            // With no CDN line, or with forbidCdnChange set, the state returns to idle and error
            // -1 is raised.
            state = STATE_IDLE
            watchListener?.onWatchError(-1, "info not match!!!")
            code = 4
        }
        HiidoStatis.reportAppMonitorReturnCode("live/watchline", 0L, "$code")
    }

    /**
     * Runs only in debuggable builds of the radio plugin; elsewhere neither the toast nor the
     * callback fires.
     */
    private fun showRateChangeToast(info: LineStreamInfo, callback: OnNoMatchCodeRateCallback?) {
        if (RuntimeContext.sIsDebuggable && "radio" == RuntimeContext.getChannelPluginId()) {
            var msg = ""
            if (info.mediaProtocol == MediaProtocol.THUNDER_BOLOT) {
                msg += "源流观看"
            } else {
                msg += "cdn观看:${info.streamDefinition}"
            }
            ToastUtils.showToast(RuntimeContext.sApplicationContext, msg, Toast.LENGTH_SHORT)
            callback?.codeRadeChangeInfo(msg)
        }
    }

    /**
     * Re-arms the CDN-load timer before setting lastWatchInfo and starting playback, so each
     * switch gets its own 10 s window. view must be a ViewGroup or the cast throws. Each call
     * creates a new event handler.
     */
    private fun switchToStream(newInfo: LineStreamInfo, view: View, callback: OnNoMatchCodeRateCallback?) {
        cancelLoadCdnTimeout()
        YYTaskExecutor.postToMainThread(loadCdnTimeoutTask, loadCdnTimeoutMs)
        lastWatchInfo = newInfo
        showRateChangeToast(newInfo, callback)
        view.setVisibleRight()
        MLog.info(TAG, "setCodeRate info:$newInfo, v:$view")
        LiveWatchCalls.startPlayLine(
            liveService,
            view as ViewGroup,
            channelId ?: "",
            newInfo,
            true,
            object : AbsMediaPlayerEventHandler() {
                override fun onATHRecMixVideoInfo(
                    player: IAthLiveMediaPlayer?,
                    width: Int,
                    height: Int,
                    fps: Int,
                    list: ArrayList<ATHMixLayoutVideoInfo>
                ) {
                    super.onATHRecMixVideoInfo(player, width, height, fps, list)
                    onMixVideoInfo(player, width, height, fps, list)
                }

                override fun onRecvMediaExtraInfo(player: IAthLiveMediaPlayer?, uid: String?, data: ByteBuffer?, len: Int) {
                    super.onRecvMediaExtraInfo(player, uid, data, len)
                    statsReporter?.onMediaExtraInfo(uid, data, len)
                    onMediaExtraInfo(player, uid, data, len)
                }

                override fun onATHRecMixFrameContentType(
                    player: IAthLiveMediaPlayer?,
                    width: Int,
                    height: Int,
                    fps: Int,
                    list: ArrayList<ATHLiveMixVideoInfo>
                ) {
                    super.onATHRecMixFrameContentType(player, width, height, fps, list)
                    onMixFrameContentType(player, width, height, fps, list)
                }

                override fun onVideoSizeChanged(player: IAthLiveMediaPlayer?, width: Int, height: Int) {
                    super.onVideoSizeChanged(player, width, height)
                    MLog.info(TAG, "onVideoSizeChanged player:$player, w:$width, h:$height")
                    statsReporter?.onVideoSize(roomOwnerUid.toString(), width, height, 0)
                }

                // On the first frame it marks playback as started, reports a successful CDN load
                // and cancels the load timer armed in switchToStream.
                override fun onVideoPlay(player: IAthLiveMediaPlayer?, width: Int, height: Int, fps: Int) {
                    super.onVideoPlay(player, width, height, fps)
                    MLog.info(TAG, "onVideoPlay player:$player, w:$width, h:$height, el:$fps")
                    statsReporter?.onVideoSize(roomOwnerUid.toString(), width, height, fps, true)
                    this@AudientLiveWatcher.onVideoPlay(player, width, height, fps)
                    hasPlayed = true
                    statsReporter?.onVideoPlaying(true)
                    WatchReport.reportLoadCdn("0")
                    cancelLoadCdnTimeout()
                }

                override fun onPlayerError(player: IAthLiveMediaPlayer?, errorCode: Int, type: Int) {
                    super.onPlayerError(player, errorCode, type)
                    MLog.info(TAG, "on play error state:$state, v:$watchView, mIsChangingRate:$isChangingRate, mEnableAutoChangeCdnWhenFail: $enableAutoChangeCdn")
                    // Acts only while watching with a view set; in any other state the error is
                    // ignored and the load timer keeps running.
                    if (state == STATE_WATCHING && watchView != null) {
                        cancelLoadCdnTimeout()
                        if (enableAutoChangeCdn) {
                            // Records the failed definition; a null definition is stored as an
                            // empty string.
                            triedStreamDefinitions.add(lastWatchInfo?.streamDefinition ?: "")
                            var willTakeCdnInfo: LineStreamInfo? = null
                            synchronized(lock) {
                                // Takes the last CDN line that is neither the current definition
                                // nor already tried. For example, with sd, hd and uhd and sd
                                // failing, uhd is taken. If uhd then fails, hd is taken. After hd
                                // fails, none is left.
                                for (info in audienceLineInfos) {
                                    if (!isThunderProtocol(info)
                                        && lastWatchInfo?.streamDefinition != info.streamDefinition
                                        && !triedStreamDefinitions.contains(info.streamDefinition)
                                    ) {
                                        willTakeCdnInfo = info
                                    }
                                }
                            }
                            MLog.info(TAG, "exception watch!!!,test change, willTakeCdnInfo:$willTakeCdnInfo,")
                            if (willTakeCdnInfo != null) {
                                // isChangingRate marks an automatic retry. When the candidates run
                                // out during a retry, the flag is cleared without raising -4. Only
                                // a failure with no retry in progress reports all fail flow.
                                isChangingRate = true
                                switchToStream(willTakeCdnInfo!!, watchView!!, callback)
                            } else {
                                if (!isChangingRate) {
                                    watchListener?.onWatchError(-4, "all fail flow!!")
                                }
                                isChangingRate = false
                            }
                        } else {
                            watchListener?.onWatchError(-4, "all fail flow2!!")
                        }
                    }
                }

                override fun onPlayStatus(player: IAthLiveMediaPlayer?, status: Int, type: Int) {
                    super.onPlayStatus(player, status, type)
                    this@AudientLiveWatcher.onPlayStatus(player, status, type)
                    MLog.info(TAG, "player:$player, status:$status, reason:$type, mIsChangingRate:$isChangingRate")
                    // Statuses of 4 and above are reported as return codes. Statuses 3 and 4 go to
                    // statusReporter on a posted task, and 3 also tells the watch-state listener
                    // that the channel is playing.
                    if (status >= 4) {
                        HiidoStatis.reportAppMonitorReturnCode("live/playstatus", 0L, "$status")
                    }
                    when (status) {
                        3, 4 -> YYTaskExecutor.postToMainThread {
                            statusReporter.onPlayStatus(status, type)
                            if (status == 3) {
                                watchStateListener?.onStreamPlaying(channelId)
                            }
                        }
                        // After playback has begun, status 1 sends onOwnerStream with true (the
                        // same call stopWatchLive makes with report) unless an automatic CDN
                        // change is in progress. Either way the change flag is then cleared.
                        1 -> {
                            // 首次回调只记录已播放
                            if (!hasPlayed) {
                                hasPlayed = true
                                // This return leaves onPlayStatus entirely, so isChangingRate is
                                // left as it is.
                                return
                            }
                            if (!isChangingRate) {
                                statsReporter?.onOwnerStream("$roomOwnerUid",true)
                            }
                            isChangingRate = false
                        }
                    }
                }

                override fun onAudioPlayData(
                    player: IAthLiveMediaPlayer?,
                    data: ByteArray?,
                    cpt: Long,
                    pts: Long,
                    duration: Long
                ) {
                    // The uid passed is the first joinUid of the line being played, or 0 if there
                    // is none.
                    statsReporter?.onAudioPlayData(data, cpt, pts, lastWatchInfo?.joinUids?.firstOrNull()?:0L, duration)
                }

                override fun onPlayVolumeIndication(
                    player: IAthLiveMediaPlayer?,
                    proxyAudioVolumeInfos: ArrayList<out ProxyAudioVolumeInfo?>?,
                    length: Int
                ) {
                    super.onPlayVolumeIndication(player, proxyAudioVolumeInfos, length)
                    statsReporter?.onPlayVolumeIndication(player, proxyAudioVolumeInfos, length)
                }

                override fun onAudioPlaySpectrumData(player: IAthLiveMediaPlayer?, data: ByteArray?) {
                    super.onAudioPlaySpectrumData(player, data)
                    statsReporter?.onAudioPlaySpectrumData(data)
                }

                override fun onAudioRenderPcmData(player: IAthLiveMediaPlayer?, pcm: ByteArray?, size: Int, duration: Long, sampleRate: Int, channel: Int) {
                    super.onAudioRenderPcmData(player, pcm, size, duration, sampleRate, channel)
                    statsReporter?.onAudioRenderPcmData(pcm, size, duration, sampleRate, channel)
                }
            })
    }

    /**
     * Thunder lines are skipped wherever a line is chosen, so only CDN lines are ever played here.
     */
    private fun isThunderProtocol(info: LineStreamInfo?): Boolean {
        return info?.mediaProtocol === MediaProtocol.THUNDER_BOLOT
    }

    /**
     * Empty hooks for subclasses. The handler built by each switchToStream calls them after the
     * stats reporter has been updated.
     */
    open fun onPlayStatus(player: IAthLiveMediaPlayer?, status: Int, reason: Int) {}
    open fun onVideoPlay(player: IAthLiveMediaPlayer?, width: Int, height: Int, elapsed: Int) {}

    /**
     * 混屏后所有人的媒体扩展信息
     */

    open fun onMediaExtraInfo(player: IAthLiveMediaPlayer?, uid: String?, data: ByteBuffer?, len: Int) {}

    /**
     * 混屏后的分辨率和帧率
     */

    open fun onMixFrameContentType(
        player: IAthLiveMediaPlayer?,
        width: Int, height: Int, fps: Int, list: ArrayList<ATHLiveMixVideoInfo>
    ) {
    }

    /**
     * 混屏后的内容信息
     */

    open fun onMixVideoInfo(
        player: IAthLiveMediaPlayer?, width: Int, height: Int, fps: Int,
        list: ArrayList<ATHMixLayoutVideoInfo>
    ) {
    }

    /**
     * Sets idle first, so callbacks that arrive during teardown fail their state checks. Playback
     * stop and the clearing of lastWatchInfo and the line list happen only when watchView is a
     * ViewGroup.
     */
    open fun stopWatchLive(roomOwnerUid: Long, report: Boolean) {
        MLog.info(TAG, "stopWatchLive roomOwnerUid:$roomOwnerUid")
        state = STATE_IDLE
        val containView = watchView as? ViewGroup
        if (containView != null) {
            val lastInfo = lastWatchInfo
            containView.setInvisibleRight()
            MLog.info(TAG, "stopWatchLive inner lastWatchInnfo this:$containView, last:$lastInfo")
            LiveWatchCalls.stopPlayLine(liveService, containView)
            lastWatchInfo = null
            synchronized(lock) {
                audienceLineInfos.clear()
            }
        }
        statsReporter?.onVideoPlaying(false)
        YYTaskExecutor.removeRunnableFromMainThread(timeoutTask)
        // With report true, onOwnerStream is called with true; reset always passes true.
        if (report) {
            statsReporter?.onOwnerStream("$roomOwnerUid", true)
        }
        YYTaskExecutor.postToMainThread {
            statusReporter.onWatchStop()
        }
    }

    /**
     * roomInfo falls back to an empty string when there is no reporter.
     */
    private fun registerBroadcast() {
        val roomInfo = statsReporter?.roomInfo()?:""
        MLog.info(TAG, "registerBroadcastByStreamRoomId cid:$this, info:$roomInfo")

        LiveWatchCalls.registerBroadcast(liveService, channelId, roomInfo, lineInfoCallback)
    }

    private fun unregisterListener() {
        MLog.info(TAG, "unRegisterListener cid:$channelId")
        LiveWatchCalls.unregisterBroadcast(liveService, channelId, lineInfoCallback)
    }

    /**
     * Registers with the AudienceWatcher registry; reset removes this watcher from it.
     */
    override fun setWatcherListener(listener: WatcherListener?) {
        AudienceWatcher.setListener(this, listener)
        watcherListener = listener
    }

    /**
     * needs-watch: request lines again and start the 10 s timeout. first-watch-after-change-def:
     * report old version. Lines cached: go to requesting and report the owner stream at once,
     * without a timeout. Otherwise: go to requesting and wait for lines under the timeout.
     */
    open fun changeToVideo() {
        // isShowEnvSetting, selected and the AB test value are only logged.
        val isShowEnvSetting: Boolean = RuntimeContext.sIsDebuggable || SystemUtils.isShowEnvSetting()
        val selected = SettingFlags.getIntValue(KEY_USE_SOURCE_WATCH, 0)
        MLog.info(TAG, "changeToVideo state:$state, cid:$channelId, infos:${audienceLineInfos.size}, debug:$isShowEnvSetting, sourse:$selected, test:${NewABDefine.VIDEO_WATCH_SOURCE.test}")
        if (state == STATE_NEED_WATCH_VIDEO) {
            state = STATE_REQUESTING_LINE_INFO
            startTimeoutCountDown()
            listenLineInfo(channelId, liveService)
        } else if (state == STATE_FIRST_WATCH_AFTER_CHANGE_DEF) {
            notifyOldVersion()
        } else if (!audienceLineInfos.isNullOrEmpty()) {
            state=STATE_REQUESTING_LINE_INFO
            statsReporter?.let {
                val uid = audienceLineInfos.first().joinUids?.firstOrNull()
                it.onOwnerStream(uid?.toString(), false)
            }
        } else {
            state=STATE_REQUESTING_LINE_INFO
            startTimeoutCountDown()
        }
    }

    /**
     * set watch room state listeners.
     */
    fun setWatchStateListener(listener: WatchStateListener?) {
        watchStateListener = listener
    }

    /**
     * 起10s定时器
     */
    private fun startTimeoutCountDown() {
        MLog.info(TAG, "startTimeoutTaskCountDown enable:$enableTimeoutTask")
        if (enableTimeoutTask) {
            YYTaskExecutor.postToMainThread(timeoutTask, 10000L)
        }
    }

    /**
     * Disabling also cancels a pending timer; enabling does not start one.
     */
    fun setEnableTimeoutTask(enable: Boolean) {
        MLog.info(TAG, "setEnableTimeoutTask enable:$enable")
        enableTimeoutTask = enable
        if (!enableTimeoutTask) {
            YYTaskExecutor.removeRunnableFromMainThread(timeoutTask)
        }
    }

    /**
     * Takes effect at the next player error.
     */
    fun setEnableAutoChangeCdn(enable: Boolean) {
        MLog.info(TAG, "mEnableAutoChangeCdnWhenFail enable:$enable")
        enableAutoChangeCdn = enable
    }

    fun setVideoOpenChecker(checker: VideoOpenChecker?) {
        this.videoOpenChecker = checker
    }


    /**
     * Consulted only by the CDN END handler; a null checker counts as video closed.
     */
    private var videoOpenChecker: VideoOpenChecker? = null

    interface VideoOpenChecker {
        fun isVideoOpen(): Boolean
    }

    companion object {
        private const val TAG = "AudientLiveWatcher"
        private const val STATE_IDLE = 0

        /**
         * 注册监听失败后停留在本状态, 切换到观看视频时重新请求线路
         */
        private const val STATE_NEED_WATCH_VIDEO = 3
        //成功收到了线路信息
        private const val STATE_WATCHING = 2

        private const val STATE_REQUESTING_LINE_INFO = 1

        /**
         * Entered only from idle on a CDN END with video open, and consumed by changeToVideo.
         */
        private const val STATE_FIRST_WATCH_AFTER_CHANGE_DEF = 4

        /**
         * Read only for the changeToVideo log line.
         */
        private const val KEY_USE_SOURCE_WATCH = "key_use_source_watch"
    }
}
