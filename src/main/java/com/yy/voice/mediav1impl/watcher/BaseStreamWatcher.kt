/*
 * Holds the shared state of one room's stream watcher for its subclasses. This state is the result
 * listeners set from outside, the preload flag and stream, whether a watch has begun, its start
 * and end times on the elapsed-realtime clock, and the last CDN stream started. Subclasses play
 * and stop the stream through stopWatchLive and preLoad, and read or set this state through the
 * accessors. startWatch and onRelease, called around them, keep the watch times. The room contact
 * answers the bitrate mode and hears watch state.
 */
package com.yy.voice.mediav1impl.watcher

import android.os.SystemClock
import android.view.ViewGroup
import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.PlayerState
import com.yy.hiyo.voice.base.mediav1.bean.StateContainer
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.protocal.OnVideoPlayListener
import com.yy.hiyo.voice.base.mediav1.protocal.OnVideoSizeChangeListener
import com.yy.hiyo.voice.base.mediav1.protocal.OnWatchFailCallback
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.mediav1impl.room.WatchRoomContact
import com.yy.voice.yyvoicemanager.yyvoicesdk.WatchResultCallback

/**
 * Base of a stream watcher for one room: the listeners its results go to, and the watch's state and times.
 * A preload starts playing without counting as watching; the watch time runs from the first real start to release.
 */
abstract class BaseStreamWatcher(
    private val cid: String,
    private val liveService: ILiveService,
    private val state: StateContainer,
    private val contact: WatchRoomContact
) {
    private val playerState = PlayerState()
    @Volatile private var voiceCallback: WatchResultCallback? = null
    @Volatile private var watchFailCallback: OnWatchFailCallback? = null
    @Volatile private var videoPlayListener: OnVideoPlayListener? = null
    @Volatile private var videoSizeListener: OnVideoSizeChangeListener? = null
    /**
     * A preload sets these two through setPreloading and setPreloadStream; startWatch reads them
     * to tell the preload's own start apart from a real one.
     */
    @Volatile private var preloading = false
    @Volatile private var preloadStream: StreamInfo? = null
    @Volatile private var watching = false
    /**
     * Both times come from SystemClock.elapsedRealtime(), which wall-clock changes don't move.
     * startWatch resets endTimeMs to 0 when a watch begins.
     */
    @Volatile private var startTimeMs = 0L
    @Volatile private var endTimeMs = 0L
    /**
     * The last CdnStreamInfo passed to startWatch; a non-CDN stream leaves it as it was.
     */
    @Volatile private var codeRate: CdnStreamInfo? = null

    open fun setVoiceCallback(callback: WatchResultCallback?) { voiceCallback = callback }

    fun setWatchFailCallback(callback: OnWatchFailCallback?) { watchFailCallback = callback }

    fun setVideoPlayListener(listener: OnVideoPlayListener?) { videoPlayListener = listener }

    fun setVideoSizeListener(listener: OnVideoSizeChangeListener?) { videoSizeListener = listener }

    open fun startWatch(vg: ViewGroup, stream: StreamInfo, config: WatchConfig?) {
        // The preload's own start keeps preloading and uses up its stream; any later start is a real one.
        if (stream != preloadStream) preloading = false else preloadStream = null
        (stream as? CdnStreamInfo)?.let { codeRate = it }
        // Only the first real start takes the start time; a later start while watching keeps it.
        // Example: preload of s (preloading true, preloadStream s), then startWatch(s) consumes s
        // and starts no watch; a second startWatch(s) finds preloadStream null, clears preloading
        // and starts the watch.
        if (!preloading && !watching) {
            watching = true
            startTimeMs = SystemClock.elapsedRealtime()
            endTimeMs = 0
        }
    }

    abstract fun stopWatchLive()

    abstract fun preLoad(stream: StreamInfo, group: ViewGroup?)

    /** Ends the watch time and stops playing. */
    open fun onRelease() {
        // The end time is taken only when a watch began, so a release after only a preload records
        // none; stopWatchLive runs either way.
        if (watching) endTimeMs = SystemClock.elapsedRealtime()
        stopWatchLive()
    }

    fun voiceCallback() = voiceCallback

    fun watchFailCallback() = watchFailCallback

    fun videoPlayListener() = videoPlayListener

    fun videoSizeListener() = videoSizeListener

    fun watchState() = state

    fun liveService() = liveService

    fun cid() = cid

    fun playerState() = playerState

    fun notifyWatchState(s: StateContainer) = contact.onWatchState(s)

    fun isPreload() = preloading

    fun setPreloading(b: Boolean) { preloading = b }

    fun setPreloadStream(s: StreamInfo) { preloadStream = s }

    fun isWatching() = watching

    fun setWatching(b: Boolean) { watching = b }

    fun startTimeMs() = startTimeMs

    fun endTimeMs() = endTimeMs

    fun setStartTimeMs(t: Long) { startTimeMs = t }

    fun setEndTimeMs(t: Long) { endTimeMs = t }

    fun isAutoBitrate() = contact.isAutoBitrate()

    fun currentCodeRate() = codeRate
}
