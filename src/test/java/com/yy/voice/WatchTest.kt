/*
 * Tests audience watching at four levels: through the KTV service (watching, code-rate change,
 * link switch), through AudientLiveWatcher and its negative error codes, through SimpleCdnWatcher
 * on HTTP-FLV lines, and through WatchSession callbacks. Anchors are other users' clients started
 * with Voice.anchor. LiveMediaServer lets a test break a line or add network loss, and reset()
 * undoes the loss and the debuggable flag after each test. Every callback appends to log in order.
 * Voice.settle flushes the voice thread and main looper, and when given milliseconds it also moves
 * the clock, so timeouts and retries happen before the asserts.
 */
package com.yy.voice

import android.widget.FrameLayout
import com.thunder.livesdk.video.ThunderPlayerView
import com.thunder.livesdk.ThunderEventHandler.AudioVolumeInfo
import com.yy.appbase.live.LiveCallback
import com.yy.base.env.RuntimeContext
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.IRemoteVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.OnLagCallback
import com.yy.hiyo.voice.base.channelvoice.OnWatchStateListener
import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.From
import com.yy.hiyo.voice.base.mediav1.bean.StateContainer
import com.yy.hiyo.voice.base.mediav1.service.LiveMediaServer
import com.yy.hiyo.voice.base.roomvoice.OnLiveQualityListener
import com.yy.voice.mediav1impl.MediaServiceProvider
import com.yy.voice.mediav1impl.room.SessionWatchCallback
import com.yy.voice.mediav1impl.room.WatchRoomContact
import com.yy.voice.mediav1impl.room.WatchSession
import com.yy.voice.mediav1impl.room.WatchStreamCallback
import com.yy.voice.mediav1impl.watcher.SimpleCdnWatcher
import com.yy.voice.yyvoicemanager.yyvoicesdk.AudientLiveWatcher
import com.yy.voice.yyvoicemanager.yyvoicesdk.WatchErrorListener
import com.yy.voice.yyvoicemanager.yyvoicesdk.WatchResultCallback
import com.yy.yylite.commonbase.hiido.HiidoStatis
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import tv.athena.live.api.wath.MediaProtocol
import tv.athena.live.player.IAthLiveMediaPlayer
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Shared by the watch listener, the watcher error listener and every callback below, so each
     * assert reads one ordered sequence.
     */
    private val log = mutableListOf<String>()
    /**
     * Passed to linkSwitchToVideo and WatchSession; each call logs validity and code, such as
     * "watch false -1".
     */
    private val listener = object : OnWatchStateListener {
        override fun onAudienceWatch(isValid: Boolean, code: Int) { log.add("watch $isValid $code") }
    }

    /** An AudientLiveWatcher as YYVoiceImpl sets it up, its errors logged as codes. */
    private fun watcher() = AudientLiveWatcher(null).apply {
        // Drops the message and logs only the code, so asserts compare sequences like "-2", "-7".
        setWatchErrorListener(object : WatchErrorListener {
            override fun onWatchError(code: Int, msg: String) { log.add("$code") }
        })
        // With automatic CDN change on, a broken 600 line leaves the watcher on 1200, as checked
        // at 448.
        setEnableAutoChangeCdn(true)
    }

    /**
     * LiveMediaServer loss and RuntimeContext flags are static, so without this reset they would
     * carry into later tests.
     */
    @After
    fun reset() {
        LiveMediaServer.setNetworkLoss(0)
        RuntimeContext.sIsDebuggable = false
    }

    @Test
    fun audienceWatchPlaysTheLineOfTheCodeRateUntilStopped() {
        // Anchor 502 publishes at 1200 and unmutes its audio; its audio service is kept to capture
        // frames later.
        val anchor = Voice.anchor(502L, "wt-a", 1200).audioLiveService.apply { stopLocalAudioStream(false) }
        val heard = mutableListOf<String>()
        // Records volume lists as "uid volume", audio data as "room size" and each spectrum, so
        // the test can see what reached the viewer.
        val voice = Voice.joined("wt-a", 501L, object : VoiceCallBack {
            override fun onAudioVolumes(infos: Array<AudioVolumeInfo>?, totalVolume: Int) { heard.add(infos!!.joinToString { "${it.uid} ${it.volume}" }) }

            override fun onAudioData(roomId: String?, data: ByteArray) { heard.add("$roomId ${data.size}") }

            override fun onAudioSpectrum(data: ByteArray?) { heard.add("spectrum") }
        })
        val ktv = Voice.ktv()
        // In a debuggable radio build each line change shows a toast.
        RuntimeContext.sIsDebuggable = true
        // Combined with the debuggable flag, this plugin id makes the line change at 340 show the
        // toast checked at 344.
        RuntimeContext.sChannelPluginId = "radio"
        ktv.registerVideoCallback(object : LiveCallback {
            override fun onVideoStart(anchorId: Long, width: Int, height: Int, isCdn: Boolean) { log.add("start $anchorId ${width}x$height $isCdn") }

            override fun onVideoStreamOpen(anchorId: Long) { log.add("open $anchorId") }
        })
        ktv.registerRemoteVideoCallback(object : IRemoteVideoStatsCallback {
            override fun onRemoteVideoStats(uid: String, receivedBitrate: Int, frameRate: Int) { log.add("stats $uid $receivedBitrate") }
        })
        // The service creates the player view; the cast relies on it being a ThunderPlayerView.
        val view = ktv.createPlayerView(ctx).getView() as ThunderPlayerView
        ktv.changeShowVideo(true)
        // Line infos must arrive, after the settle, before startWatchLive can pick a line at
        // "600".
        ktv.listenLineStreamInfos()
        Voice.settle()
        ktv.startWatchLive(view, 502L, "600", null)
        Voice.settle()
        // The order is stream open, then start at 360x640 over CDN (true), then stats at bitrate
        // 600.
        assertEquals(listOf("open 502", "start 502 360x640 true", "stats 502 600"), log)
        // isAudienceWatch is per room, and the player view now holds one render child.
        assertTrue(ktv.isAudienceWatch("wt-a") && !ktv.isAudienceWatch("wt-b") && view.childCount == 1)
        assertEquals("cdn观看:600", ShadowToast.getTextOfLatestToast())
        // Remote audio off: what is heard comes from the line.
        voice.muteAllRemoteAudioStreams(true)
        voice.enableAudioPlaySpectrum(true)
        Voice.settle()
        anchor.capture(byteArrayOf(0, 64), 16000, 1)
        Voice.settle()
        // Expected entries: volume 50 for 502, the two captured bytes for room wt-a, and one
        // spectrum enabled at 347.
        assertEquals(listOf("502 50", "wt-a 2", "spectrum"), heard)

        ktv.changeWatchLiveCodeRate("1200", object : OnNoMatchCodeRateCallback {
            override fun codeRadeChangeInfo(msg: String) = Unit
        })
        ktv.linkSwitchToVideo(LinkMicRoleEnum.Audience, "wt-a", 502L, view, listener)
        Voice.settle()
        // drop(3) skips the entries from 342; the switch restarts at 720x1280, the listener
        // reports valid with 0, and stats follow at 1200.
        assertEquals(listOf("start 502 720x1280 true", "watch true 0", "stats 502 1200"), log.drop(3))

        Voice.client(502L).videoLiveService.switchBroadcast()
        Voice.settle()
        ktv.startWatchLive(view, 502L, "600", null)
        Voice.settle()
        // After the anchor's switchBroadcast, watching again at 600 makes the listener report
        // invalid with -1.
        assertEquals("watch false -1", log.last())
        ktv.stopWatchLive("wt-a", 502L)
        Voice.settle()
        anchor.capture(byteArrayOf(0, 64), 16000, 1)
        Voice.settle()
        assertFalse(ktv.isAudienceWatch("wt-a"))
        // Stopping empties the view, and the later capture adds nothing, so heard keeps its 3
        // entries.
        assertEquals(0 to 3, view.childCount to heard.size)
    }

    @Test
    fun audienceLagQualityAndTheWatchSettingsReachTheirCallbacks() {
        Voice.anchor(504L, "wt-b", 800)
        val voice = Voice.joined("wt-b", 503L)
        val ktv = Voice.ktv()
        voice.registerLagCallback(object : OnLagCallback {
            override fun onAnchorLag(uid: String, level: Int) = Unit

            override fun onAnchorLagV2(stutter: Boolean, networkQuality: Int, rate: Float) = Unit

            override fun onAudienceLag(uid: String, level: Int, lagState: Int) { log.add("lag $uid $level $lagState") }
        })
        ktv.registerLiveQualityNotify(object : OnLiveQualityListener {
            override fun onNetworkQuality(uid: String, txQuality: Int, rxQuality: Int) { log.add("quality $uid $txQuality") }
        })
        ktv.listenLineStreamInfos()
        Voice.settle()
        val first = FrameLayout(ctx)
        val second = FrameLayout(ctx)
        ktv.startWatchLive(first, 504L, "800", null)
        // Reusing the play on second leaves first not playing, as checked at 398.
        ktv.reusePlay(second, 504L)
        // Room wt-b has an anchor and yields 3 prefetched entries; wt-none has none and yields an
        // empty list.
        ktv.prefetchStremInfo(504L, mutableListOf("wt-b", "wt-none"))
        // Intercepting stops all remote video on the viewer's client.
        ktv.interceptVideo(true)
        Voice.settle()
        val video = Voice.client(503L).videoLiveService
        assertTrue(!video.isPlaying(first) && video.isPlaying(second) && video.allRemoteVideoStopped)
        assertEquals(listOf(3, 0), listOf("wt-b", "wt-none").map { video.prefetched[it]!!.size })

        // Each loss level gives one lag entry and one quality entry: 20 gives level 1, and 40
        // gives level 2 with lag state 1, for uid "0" and viewer 503.
        LiveMediaServer.setNetworkLoss(20)
        LiveMediaServer.setNetworkLoss(40)
        Voice.settle()
        assertEquals(listOf("lag 0 1 0", "quality 503 1", "lag 0 2 1", "quality 503 2"), log)
        assertFalse(ktv.isTestAudienceWatchSource())
        // The setting is read from prefs "setting_flags" on each call, so committing 1 changes the
        // next result to true.
        ctx.getSharedPreferences("setting_flags", 0).edit().putInt("key_use_source_watch", 1).commit()
        assertTrue(ktv.isTestAudienceWatchSource())
    }

    @Test
    fun lineInfoErrorsComeOutAsNegativeCodes() {
        // All three watchers share this media service but are fresh instances, so their codes add
        // to log in the order the steps produce them.
        val live = MediaServiceProvider.create()
        watcher().apply {
            // This first watcher switches to video before listening, while the later two listen
            // first; the room has no anchor.
            changeToVideo()
            listenLineInfo("wr-nobody", live)
        }
        // Moves the clock 10 seconds so the unanswered line request can fail.
        Voice.settle(10_000)
        watcher().apply {
            // null is passed for the room here.
            listenLineInfo(null, live)
            Voice.settle()
            changeToVideo()
        }
        Voice.settle()
        val anchor = Voice.anchor(506L, "wr-a", 1000)
        watcher().apply {
            listenLineInfo("wr-a", live)
            Voice.settle()
            changeToVideo()
        }
        // The anchor stops publishing while the third watcher listens; the four codes expected at
        // 432 come from these steps in order.
        anchor.videoLiveService.stopPublish()
        Voice.settle()
        assertEquals(listOf("-2", "-7", "-5", "-6"), log)
    }

    @Test
    fun playErrorsMoveToAnotherLineOrComeOutAsNegativeCodes() {
        val live = MediaServiceProvider.create()
        val view = FrameLayout(ctx)
        Voice.anchor(508L, "wp-a", 1200)
        LiveMediaServer.setLineBroken("wp-a", "600", true)
        val w = watcher().apply {
            changeToVideo()
            listenLineInfo("wp-a", live)
            Voice.settle()
            startWatchLive(live, view, 508L, "wp-a", "600", null)
        }
        Voice.settle()
        assertEquals("1200", w.lastWatchInfo?.streamDefinition)
        LiveMediaServer.setLineBroken("wp-a", "1200", true)
        // With 1200 broken too, two tries produce a single "-4".
        repeat(2) {
            w.startWatchLive(live, view, 508L, "wp-a", "1200", null)
            Voice.settle()
        }
        assertEquals(listOf("-4"), log)

        // User 509 publishes at 500 and then switches broadcast; watching it adds "-1".
        Voice.user(509L, "wp-b").videoLiveService.apply { startPublish("wp-b", 500); switchBroadcast() }
        watcher().apply {
            listenLineInfo("wp-b", live)
            Voice.settle()
            startWatchLive(live, view, 509L, "wp-b", "500", null)
        }
        Voice.anchor(510L, "wp-c", 700)
        // Total loss on wp-c and a 10-second clock advance give "-8" and the "live/loadcdn|0|1"
        // report.
        LiveMediaServer.setNetworkLoss(100)
        watcher().apply {
            listenLineInfo("wp-c", live)
            Voice.settle()
            startWatchLive(live, FrameLayout(ctx), 510L, "wp-c", "700", null)
        }
        Voice.settle(10_000)
        assertEquals(listOf("-4", "-1", "-8"), log)
        assertTrue("live/loadcdn|0|1" in HiidoStatis.reports)
    }

    /** Logs the first frames and play state a CDN watcher reports. */
    private val frames = object : WatchResultCallback {
        override fun onVideoPlaying(playing: Boolean) = Unit
        override fun onOwnerStream(uid: String?, ended: Boolean) = Unit
        // Only first frames are logged, as "frame uid WxH".
        override fun onVideoSize(uid: String, width: Int, height: Int, elapsed: Int, first: Boolean) { if (first) log.add("frame $uid ${width}x$height") }
        override fun onMediaExtraInfo(uid: String?, data: ByteBuffer?, len: Int) = Unit
        override fun onAudioPlayData(data: ByteArray?, cpt: Long, pts: Long, uid: Long, duration: Long) = Unit
        override fun onPlayVolumeIndication(player: IAthLiveMediaPlayer?, infos: ArrayList<out ProxyAudioVolumeInfo?>?, length: Int) = Unit
        override fun onAudioPlaySpectrumData(data: ByteArray?) = Unit
        override fun onAudioRenderPcmData(pcm: ByteArray?, size: Int, duration: Long, sampleRate: Int, channel: Int) = Unit
        override fun roomInfo(): String? = null
    }

    /**
     * Builds a watcher with automatic bitrate on, whose state changes log as "state X" and whose
     * failures log the middle argument as "fail X".
     */
    private fun cdnWatcher(room: String, state: StateContainer) =
        SimpleCdnWatcher(room, MediaServiceProvider.create(), state, object : WatchRoomContact {
            override fun isAutoBitrate() = true

            override fun onWatchState(state: StateContainer) { log.add("state ${state.state}") }
        }).apply {
            setVoiceCallback(frames)
            setWatchFailCallback { _, fail, _ -> log.add("fail $fail") }
        }

    private fun cdnStream(uid: Long, room: String) =
        CdnStreamInfo("$uid", LiveMediaServer.lines(room).first { it.mediaProtocol == MediaProtocol.HTTP_FLV })

    @Test
    fun cdnWatcherPlaysReportsTheWatchOnceAndFails() {
        Voice.anchor(602L, "cdn-a", 1200)
        val state = StateContainer(From.NORMAL)
        val w = cdnWatcher("cdn-a", state)
        val vg = FrameLayout(ctx)
        val stream = cdnStream(602L, "cdn-a")
        w.preLoad(stream, vg)
        Voice.settle()
        w.startWatch(vg, stream, null)
        // Moves the clock 3 seconds; the watch-time report at 514 carries that 3000.
        Voice.settle(3000)
        // A first frame is logged for the preload and again for the start, with PLAYING between
        // them.
        assertEquals(listOf("frame 602 720x1280", "state PLAYING", "frame 602 720x1280"), log)
        w.onRelease()
        // Releasing twice still gives one watch-time report.
        w.onRelease()
        assertEquals(1, HiidoStatis.reports.count { it.startsWith("live/watchtime/0|3000|0") })
        // A stream with a null line adds nothing to log but still records vg as the watching view.
        w.startWatch(vg, CdnStreamInfo("602", null), null)
        Voice.settle()
        assertTrue(log.size == 3 && state.watchingView === vg)

        Voice.anchor(603L, "cdn-b", 900)
        // The broken line makes the preload report PLAY_ERROR.
        LiveMediaServer.setLineBroken("cdn-b", "900", true)
        val broken = cdnWatcher("cdn-b", StateContainer(From.NORMAL))
        broken.preLoad(cdnStream(603L, "cdn-b"), FrameLayout(ctx))
        Voice.anchor(604L, "cdn-c", 800)
        LiveMediaServer.setNetworkLoss(100)
        // Total loss on an EXT_PREVIEW watch, with 8 seconds of clock, ends in TIMEOUT.
        cdnWatcher("cdn-c", StateContainer(From.EXT_PREVIEW)).startWatch(FrameLayout(ctx), cdnStream(604L, "cdn-c"), null)
        Voice.settle(8000)
        assertEquals(listOf("fail PLAY_ERROR", "fail TIMEOUT"), log.drop(3))
        // The failed watcher is still marked as preloading, and its config records the CDN play
        // failure.
        assertTrue(broken.isPreload() && broken.playerState().config().cdnHasPlayFail())
    }

    @Test
    fun aThunderStreamTellsTheSessionsCallbacks() {
        val session = WatchSession(object : OnNoMatchCodeRateCallback {
            override fun codeRadeChangeInfo(msg: String) { log.add(msg) }
        }, listener)
        // onSuccess logs "thunder观看" through the no-match callback before any settle; the
        // listener's "watch false -3" arrives only after the looper runs.
        WatchStreamCallback(SessionWatchCallback(session)).onSuccess(null)
        assertEquals(listOf("thunder观看"), log)
        Voice.settle()
        assertEquals(listOf("thunder观看", "watch false -3"), log)
    }
}
