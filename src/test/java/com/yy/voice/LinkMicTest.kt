/*
 * Robolectric tests of link-mic flows for the Anchor, Audience and LinkMicAudience roles, driven
 * through the object from Voice.ktv. Each test first sets up the peer anchor or the room, then
 * after Voice.settle checks remote videos, audio subscriptions, container children, self-living
 * state and published lines. The watch listener and the valid callback write to one log, so the
 * order of watch reports and validity results is asserted as one list.
 */
package com.yy.voice

import android.widget.FrameLayout
import com.yy.appbase.callback.ICommonCallback
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum.Anchor
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum.Audience
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum.LinkMicAudience
import com.yy.hiyo.voice.base.channelvoice.OnWatchStateListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LinkMicTest {
    private val log = mutableListOf<String>()
    private val listener = object : OnWatchStateListener {
        override fun onAudienceWatch(isValid: Boolean, code: Int) { log.add("watch $isValid $code") }
    }
    private val valid = object : ICommonCallback<Boolean> {
        override fun onSuccess(data: Boolean, vararg ext: Any) { log.add("valid $data") }

        override fun onFail(errCode: Int, msg: String?, vararg ext: Any) = Unit
    }

    @Test
    fun anAnchorWatchesHearsAndHangsUpAnotherAnchor() {
        Voice.anchor(702L, "lk-b")
        val voice = Voice.joined("lk-a", 701L)
        val ktv = Voice.ktv()
        val client = Voice.client(701L)
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        // One anchor linking to another is expected to report watch false 0, to pass the validity
        // check, to add one view to the container, and to subscribe to the peer's audio as
        // room/uid.
        ktv.startLinkVideo(Anchor, "lk-b", 702L, container, listener)
        Voice.settle()
        ktv.audienceCheckWatchLinkValid("lk-b", 702L, "session", 702L, valid)
        Voice.settle()
        assertEquals(listOf("watch false 0", "valid true"), log)
        assertEquals(1, container.childCount)
        assertEquals(setOf("lk-b/702"), client.audioLiveService.subscriptions)

        // Switching to audio keeps the audio subscription, but the link no longer checks as valid.
        ktv.linkSwitchToAudio(Anchor, "lk-b", 702L)
        ktv.audienceCheckWatchLinkValid("lk-b", 702L, "session", 702L, valid)
        Voice.settle()
        assertEquals("valid false", log.last())
        assertEquals(setOf("lk-b/702"), client.audioLiveService.subscriptions)

        ktv.linkSwitchToVideo(Anchor, "lk-b", 702L, container, listener)
        Voice.settle()
        // After hangup, watching with a null room reports false -1, a check with null values gives
        // false, and no video or audio stays.
        ktv.hangupLinkMic(Anchor, "lk-b", 702L)
        ktv.watchOtherAnchorVideo(null, 702L, container, true, false, listener)
        ktv.audienceCheckWatchLinkValid(null, 702L, null, null, valid)
        Voice.settle()
        assertTrue(client.videoLiveService.remoteVideos.isEmpty() && client.audioLiveService.subscriptions.isEmpty())
        assertEquals(listOf("watch false 0", "watch false -1", "valid false"), log.takeLast(3))

        // handleSpanChannelWatch subscribes to the peer's audio when true and removes it when
        // false.
        voice.handleSpanChannelWatch(true, "lk-b", 702L)
        Voice.settle()
        assertEquals(setOf("lk-b/702"), client.audioLiveService.subscriptions)
        voice.handleSpanChannelWatch(false, "lk-b", 702L)
        Voice.settle()
        assertTrue(client.audioLiveService.subscriptions.isEmpty())
    }

    @Test
    fun anAudienceWatchesTheAnchorsSourceOrKeepsItsAudienceWatch() {
        Voice.anchor(704L, "lk-c")
        Voice.joined("lk-c", 705L)
        val ktv = Voice.ktv()
        val client = Voice.client(705L)
        val view = FrameLayout(RuntimeEnvironment.getApplication())
        // An audience link is expected to report watch false 0 twice and to play lk-c/704's remote
        // video.
        ktv.startLinkVideo(Audience, "lk-c", 704L, view, listener)
        Voice.settle()
        assertEquals(listOf("watch false 0", "watch false 0"), log)
        assertTrue(client.videoLiveService.isRemoteVideoPlaying("lk-c", "704"))

        // Linking audio with 706 and then switching 704 to audio drops the video but keeps both
        // subscriptions; hanging up 706 removes only that one.
        ktv.startLinkAudio(Audience, "lk-c", 706L)
        ktv.linkSwitchToAudio(Audience, "lk-c", 704L)
        Voice.settle()
        assertTrue(client.videoLiveService.remoteVideos.isEmpty())
        assertEquals(setOf("lk-c/706", "lk-c/704"), client.audioLiveService.subscriptions)
        ktv.hangupLinkMic(Audience, "lk-c", 706L)
        Voice.settle()
        assertEquals(setOf("lk-c/704"), client.audioLiveService.subscriptions)

        ktv.listenLineStreamInfos()
        Voice.settle()
        // Once startWatchLive is running, a new audience link reports true 0 and opens no remote
        // video.
        ktv.startWatchLive(view, 704L, "1000", null)
        Voice.settle()
        ktv.startLinkVideo(Audience, "lk-c", 704L, view, listener)
        Voice.settle()
        assertEquals("watch true 0", log.last())
        assertTrue(client.videoLiveService.remoteVideos.isEmpty())
        // bizStopLinkMic clears every audio subscription.
        ktv.bizStopLinkMic()
        Voice.settle()
        assertTrue(client.audioLiveService.subscriptions.isEmpty())
    }

    @Test
    fun aLinkMicAudiencePublishesItsCameraUntilItLeaves() {
        val voice = Voice.joined("lk-d", 707L)
        val ktv = Voice.ktv()
        val client = Voice.client(707L)
        val view = FrameLayout(RuntimeEnvironment.getApplication())
        // A link-mic audience publishes its camera: it counts as self living, with one line whose
        // definition is "0".
        ktv.startLinkVideo(LinkMicAudience, "lk-d", 1L, view, listener)
        Voice.settle()
        assertTrue(ktv.isSelfLiving())
        assertEquals(listOf("0"), com.yy.hiyo.voice.base.mediav1.service.LiveMediaServer.lines("lk-d").map { it.streamDefinition })
        // Switching to audio ends self living, and enabling source 1 sends audio; startLinkAudio
        // then stops local audio and disables source 1.
        ktv.linkSwitchToAudio(LinkMicAudience, "lk-d", 1L)
        voice.enablePublishAudio(1)
        Voice.settle()
        assertFalse(ktv.isSelfLiving() || client.audioLiveService.localAudioStopped)
        ktv.startLinkAudio(LinkMicAudience, "lk-d", 1L)
        Voice.settle()
        assertTrue(client.audioLiveService.localAudioStopped && voice.isAudioPublishDisabled(1))

        ktv.linkSwitchToVideo(LinkMicAudience, "lk-d", 1L, view, listener)
        ktv.bizStopLinkMic()
        Voice.settle()
        assertFalse(ktv.isSelfLiving())
        // The watch listener is never called for this role.
        assertTrue(log.isEmpty())
    }
}
