/*
 * Robolectric tests of anchor live streaming, publish-quality lag reports and video effects, using
 * the object from Voice.ktv and the client's video service. LiveMediaServer holds the published
 * lines for each room and a network loss setting; the @After method sets loss back to 0 so it does
 * not carry into the next test. Callbacks add to heard, so each test checks the order of preview,
 * stats, lag and result events.
 */
package com.yy.voice

import com.thunder.livesdk.video.ThunderPreviewView
import com.yy.appbase.callback.ICommonCallback
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum
import com.yy.hiyo.voice.base.bean.MaskInfo
import com.yy.hiyo.voice.base.bean.VideoEffect
import com.yy.hiyo.voice.base.bean.VideoEffectConfig
import com.yy.hiyo.voice.base.channelvoice.ICameraPreviewCallback
import com.yy.hiyo.voice.base.channelvoice.ILocalVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.OnLagCallback
import com.yy.hiyo.voice.base.mediav1.service.LiveMediaServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<String>()
    private val lag = object : OnLagCallback {
        override fun onAnchorLag(uid: String, level: Int) { heard.add("lag $uid $level") }

        override fun onAnchorLagV2(stutter: Boolean, networkQuality: Int, rate: Float) { heard.add("lagV2 $stutter $networkQuality $rate") }

        override fun onAudienceLag(uid: String, level: Int, lagState: Int) { heard.add("audience $uid $level $lagState") }
    }

    private fun <T> callback() = object : ICommonCallback<T> {
        override fun onSuccess(data: T, vararg ext: Any) { heard.add("ok $data") }

        override fun onFail(errCode: Int, msg: String?, vararg ext: Any) { heard.add("fail $errCode") }
    }

    @After
    fun network() = LiveMediaServer.setNetworkLoss(0)

    @Test
    fun anchorLivePreviewsPublishesAndStops() {
        Voice.joined("lv-a", 401L)
        val ktv = Voice.ktv()
        val video = Voice.client(401L).videoLiveService
        ktv.registerStartCameraPreviewCallback(object : ICameraPreviewCallback {
            override fun startPreview() { heard.add("started") }
        })
        ktv.registerCameraPreviewCallback(object : ICameraPreviewCallback {
            override fun startPreview() { heard.add("start asked") }

            override fun stopPreview() { heard.add("stop asked") }
        })
        ktv.registerLocalVideoCallback(object : ILocalVideoStatsCallback {
            override fun onLocalVideoStats(sentBitrate: Int, sentFrameRate: Int) { heard.add("stats $sentBitrate $sentFrameRate") }
        })
        val preview = ktv.createPreviewView(ctx).getView()
        assertTrue(preview is ThunderPreviewView)

        // Starting live at 1200 is expected to give "start asked", "started", then "stats 1200
        // 15". The stream name is room_uid, and three lines are published at 1200, 1200 and 600.
        ktv.startLive(preview, true, 2, 1200)
        Voice.settle()
        assertEquals(listOf("start asked", "started", "stats 1200 15"), heard)
        assertTrue(ktv.isSelfLiving() && video.previewView === preview && video.encoderConfig!!.publishMode == 4)
        assertEquals("lv-a_401" to 1200, ktv.getStreamInfo()!!.let { it.streamName to it.codeRate })
        assertEquals(listOf("1200", "1200", "600"), LiveMediaServer.lines("lv-a").map { it.streamDefinition })

        // Pausing keeps one line. A checkPushCdn for a name that is not this stream turns CDN push
        // off, and the mirror open value is expected to show as 1.
        ktv.pauseLive()
        ktv.setMirrorMode(ktv.getVideoMirrorOpenValue())
        ktv.switchFrontCamera(false)
        ktv.setAnchorLiveQualityLevel(3)
        ktv.switchBroadcast()
        ktv.checkPushCdn("someone-else")
        Voice.settle()
        assertTrue(video.paused && !video.frontCamera && !video.cdnPush)
        assertEquals(1 to 3, video.mirrorMode to video.qualityLevel)
        assertEquals(1, LiveMediaServer.lines("lv-a").size)
        ktv.resumeLive()
        // A checkPushCdn for this stream's own name, lv-a_401, turns CDN push back on.
        ktv.checkPushCdn("lv-a_401")
        Voice.settle()
        assertTrue(!video.paused && video.cdnPush)

        // Stopping clears self living, the stream info and the lines, and ends with the "stop
        // asked" preview callback.
        ktv.stopLive()
        Voice.settle()
        assertFalse(ktv.isSelfLiving())
        assertNull(ktv.getStreamInfo())
        assertTrue(LiveMediaServer.lines("lv-a").isEmpty())
        assertEquals("stop asked", heard.last())
    }

    @Test
    fun publishQualityReachesLagCallbacksByItsRules() {
        val voice = Voice.joined("lv-b", 402L)
        val ktv = Voice.ktv()
        voice.registerLagCallback(lag)
        Voice.settle()
        // The anchor gets one V2 report before loss is set and one after loss reaches 40.
        ktv.startLive(ktv.createPreviewView(ctx).getView(), true, 0, 1000)
        Voice.settle()
        LiveMediaServer.setNetworkLoss(40)
        Voice.settle()
        assertEquals(listOf("lagV2 false 0 1.0", "lagV2 true 2 0.6"), heard)

        LiveMediaServer.setNetworkLoss(0)
        Voice.settle()
        heard.clear()
        ktv.stopLive()
        // As a link-mic audience, loss 15 and then 50 give lag levels 1 and 2; going back to 0
        // adds no entry.
        ktv.startLinkVideo(LinkMicRoleEnum.LinkMicAudience, "lv-b", 1L, ktv.createPreviewView(ctx).getView(), null)
        Voice.settle()
        LiveMediaServer.setNetworkLoss(15)
        LiveMediaServer.setNetworkLoss(50)
        LiveMediaServer.setNetworkLoss(0)
        Voice.settle()
        assertEquals(listOf("lag 402 1", "lag 402 2"), heard)

        // Once the callback is unregistered, new loss adds nothing, so heard stays at 2 entries.
        voice.unRegisterLagCallback(lag)
        Voice.settle()
        LiveMediaServer.setNetworkLoss(50)
        Voice.settle()
        assertEquals(2, heard.size)
    }

    @Test
    fun videoEffectsNeedAConfig() {
        Voice.joined("lv-c", 403L)
        val ktv = Voice.ktv()
        val video = Voice.client(403L).videoLiveService
        val mask = File(ctx.filesDir, "mask.res").apply { writeText("m") }
        val effect = VideoEffect()
        // With no config, deInit is allowed, the effect and the mask do not reach the service, and
        // useMask fails with -1.
        ktv.deInitVideoEffect()
        ktv.initVideoEffectConfig(null)
        ktv.updateVideoEffect(effect)
        ktv.useMask(MaskInfo(mask.path), callback())
        Voice.settle()
        assertNull(video.videoEffect)

        // With a config, a null update keeps the earlier effect, a missing mask file fails with
        // -2, and the AR gift succeeds with its path.
        ktv.initVideoEffectConfig(VideoEffectConfig())
        ktv.updateVideoEffect(effect)
        ktv.updateVideoEffect(null)
        ktv.useMask(MaskInfo(mask.path), callback())
        ktv.useMask(MaskInfo("missing.res"), callback())
        ktv.userArGift(mask.path, callback())
        Voice.settle()
        assertTrue(video.videoEffect === effect && video.mask == mask.path && video.arGift == mask.path)

        // deInit clears both the effect and the mask from the service.
        ktv.deInitVideoEffect()
        Voice.settle()
        assertTrue(video.videoEffect == null && video.mask == null)
        assertEquals(listOf("fail -1", "ok true", "fail -2", "ok ${mask.path}"), heard)
    }
}
