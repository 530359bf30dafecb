/*
 * Robolectric tests that join a voice room and check audio mixing, spectrum callbacks, copying
 * music from a content URI, effect parameters, PCM callbacks, PCM-to-AAC encoding and media extra
 * info. Each test gets a room from Voice.joined, then reads the matching Voice.client audio
 * service to see what reached it. Voice.settle lets time pass so queued work and playback progress
 * run before each assertion. The playback callback adds start, end and error events to heard in
 * the order they come.
 */
package com.yy.voice

import android.net.Uri
import com.yy.hago.media.MediaEntity
import com.yy.hiyo.voice.base.bean.CompressorParam
import com.yy.hiyo.voice.base.bean.KtvAudioEffect
import com.yy.hiyo.voice.base.bean.LimterParam
import com.yy.hiyo.voice.base.bean.ReverbExParameter
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.IVoiceService
import com.yy.hiyo.voice.base.channelvoice.OnRecvMediaExtraInfoListener
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.athena.live.basesdk.thunderblotwrapper.AbscThunderEventListener

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    /**
     * JUnit makes a new instance for each test, so this log starts empty every time.
     */
    private val heard = mutableListOf<String>()
    private val playback = object : IVoiceService.OnAudioPlayCallback {
        override fun onAudioPlayStart() { heard.add("start") }

        override fun onAudioPlayEnd() { heard.add("end") }

        override fun onAudioPlayError(errorCode: Int) { heard.add("error $errorCode") }
    }

    /** A file of ms milliseconds of 44.1 kHz 16-bit stereo PCM, sample i of each channel given by wave. */
    private fun music(name: String, ms: Int, wave: (Int) -> Int = { 0 }) = File(RuntimeEnvironment.getApplication().filesDir, name).apply {
        // 44.1 kHz stereo 16-bit audio is 176400 bytes a second, so the size is ms * 1764 / 10
        // bytes; 2000 ms gives 352800 bytes.
        val pcm = ByteBuffer.allocate(ms * 1764 / 10).order(ByteOrder.LITTLE_ENDIAN)
        // Each frame is 4 bytes, so position / 4 is the frame index and both channels get the same
        // sample: positions 0 and 2 write wave(0), and position 4 writes wave(1).
        while (pcm.hasRemaining()) pcm.putShort(wave(pcm.position() / 4).toShort())
        writeBytes(pcm.array())
    }

    @Test
    fun musicPlaysPausesResumesAndEnds() {
        val spectra = mutableListOf<ByteArray>()
        val voice = Voice.joined("au-a", 301L, object : VoiceCallBack {
            override fun onAudioSpectrum(data: ByteArray?) { spectra.add(data!!) }
        })
        val players = Voice.client(301L).audioLiveService.players
        // A second of silence, then a tone of band 3 (44100 / 16 Hz).
        voice.startAudioMixing(music("a.pcm", 2000) { if (it < 44100) 0 else (16000 * sin(PI * it / 8)).toInt() }.path, null, playback, false)
        // The volume set after start is expected on the one player that start created, as the
        // check below shows.
        voice.adjustAudioMixingVolume(30)
        voice.enableAudioPlaySpectrum(true)
        Voice.settle(500)
        // After 500 ms of play the pause must hold the position, so 300 more ms still read 500 of
        // the 2000 total.
        voice.pauseAudioMixing()
        Voice.settle(300)
        assertEquals(2000L to 500L, voice.getTotalPlayTimeMS() to voice.getCurrentPlayerTimeMS())
        assertEquals(30, players.single().volume)

        // Resuming continues from 500, so 200 ms later the position is 700.
        voice.resumeAudioMixing(true)
        Voice.settle(200)
        assertEquals(700L, voice.getCurrentPlayerTimeMS())
        // 1300 more ms reach the 2000 ms end, so the first track reports only start and end.
        Voice.settle(1300)
        assertEquals(listOf("start", "end"), heard)
        // Each spectrum frame maps to -1 when it is all zero (the silent first second) or else to
        // the index of its loudest band; distinct keeps first-seen order, so silence must come
        // before the tone.
        assertEquals(listOf(-1, 3), spectra.map { s -> if (s.all { it == 0.toByte() }) -1 else s.indexOf(s.max()) }.distinct())

        // The count taken here proves that no frames arrive once the spectrum is turned off.
        val count = spectra.size
        voice.enableAudioPlaySpectrum(false)
        // With the true flag, a 1000 ms file is expected at 500 ms after 1500 ms, so play goes
        // back to the start instead of stopping at the end.
        voice.startAudioMixing(music("b.pcm", 1000).path, null, playback, true)
        Voice.settle(1500)
        assertEquals(500L, voice.getCurrentPlayerTimeMS())
        voice.stopAudioMixing()
        // A null path is expected to report error -1 through the callback and to create no player.
        voice.startAudioMixing(null, null, playback, false)
        Voice.settle()
        assertEquals(listOf("start", "end", "start", "end", "error -1"), heard)
        // stopAudioMixing must leave no player, and the spectrum count must not have grown.
        assertTrue(players.isEmpty() && spectra.size == count)
    }

    @Test
    fun aContentUriIsCopiedIntoTheMusicCacheOnEachStart() {
        val voice = Voice.joined("au-b", 302L)
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        val uri = Uri.parse("content://media/song/1")
        // 176400 zero bytes are one second in the format that music writes, and the total play
        // time is expected to be 1000 ms.
        resolver.registerInputStream(uri, ByteArrayInputStream(ByteArray(176400)))
        voice.startAudioMixing("/sdcard/a/song.mp3", uri.toString(), playback, false)
        Voice.settle()
        // The copy takes the file name from the path argument, not from the URI, and goes under
        // music in the external cache.
        val copy = File(RuntimeEnvironment.getApplication().externalCacheDir, "music/song.mp3")
        assertEquals(176400L, copy.length())
        assertEquals(1000L, voice.getTotalPlayTimeMS())

        // A second start with the same file name in a different folder copies again from the URI:
        // 352800 bytes give 2000 ms, so the earlier copy is not reused.
        resolver.registerInputStream(uri, ByteArrayInputStream(ByteArray(352800)))
        voice.startAudioMixing("/sdcard/b/song.mp3", uri.toString(), playback, false)
        Voice.settle()
        assertEquals(2000L, voice.getTotalPlayTimeMS())
    }

    @Test
    fun engineExWrapsTheSameEngine() {
        val voice = Voice.joined("au-c", 303L)
        val players = Voice.client(303L).audioLiveService.players
        // Players from getRtcEngineEx land in the same list the client shows, and getRtcEngine can
        // destroy them, so both calls reach one engine.
        val engine = voice.getRtcEngineEx()
        val player = engine.createAudioFilePlayer()
        assertEquals(listOf(player), players)
        voice.getRtcEngine()?.destroyAudioFilePlayer(player)
        assertTrue(players.isEmpty())
    }

    @Test
    fun voiceEffectsReachTheAudioServiceWhileEnabled() {
        val voice = Voice.joined("au-d", 304L)
        val client = Voice.client(304L)
        val audio = client.audioLiveService
        val reverb = ReverbExParameter().apply { mRoomSize = 60f; mWetGain = -3f }
        // Reverb parameters return -1 until reverb is enabled; after that they return 0 and reach
        // the audio service.
        assertEquals(-1, voice.setReverbExParameter(reverb))
        voice.setEnableReverb(true)
        assertEquals(0, voice.setReverbExParameter(reverb))
        assertEquals(60f to -3f, audio.reverbParameter!!.let { it.mRoomSize to it.mWetGain })

        voice.setEnableEqualizer(true)
        // Nine gains are rejected with -1. Ten are accepted, and IntArray(10) { it - 5 } runs from
        // -5 to 4, the first and last values checked at the end.
        assertEquals(-1, voice.setEqGains(IntArray(9)))
        assertEquals(0, voice.setEqGains(IntArray(10) { it - 5 }))
        voice.setEnableCompressor(true)
        assertEquals(0, voice.setCompressorParam(CompressorParam().apply { mRatio = 4 }))
        // Like reverb, limiter parameters return -1 until the limiter is enabled.
        assertEquals(-1, voice.setLimiterParam(LimterParam().apply { fCeiling = -1f }))
        voice.setEnableLimiter(true)
        assertEquals(0, voice.setLimiterParam(LimterParam().apply { fCeiling = -1f }))
        val ktv = KtvAudioEffect()
        voice.setAudioEffect(ktv)
        voice.setVoiceChange(2)
        voice.setSoundEffect(3)
        voice.enableAIDenoise(true)
        voice.enableMediaMode(true)
        voice.setSceneId("scene-1", 5L)
        Voice.settle()
        assertEquals(4, audio.compressorParam!!.mRatio)
        assertEquals(-1f, audio.limiterParam!!.fCeiling)
        assertEquals(listOf(-5, 4), audio.eqGains!!.let { listOf(it.first(), it.last()) })
        // ktv is compared by identity, so the effect object itself must be passed on, not a copy.
        assertTrue(audio.ktvEffect === ktv && audio.aiDenoise && client.mediaMode)
        assertEquals(listOf<Any?>(2, 3, "scene-1"), listOf(audio.voiceChanger, audio.soundEffect, client.sceneId))
    }

    @Test
    fun capturedRenderedAndOtherRoomAudioReachTheVoiceCallback() {
        val got = mutableListOf<String>()
        val voice = Voice.joined("au-e", 305L, object : VoiceCallBack {
            override fun onCaptureAudio(data: ByteArray?, bitPerSample: Long, packetStreamType: Long, sampleRate: String, channelCount: Long) {
                got.add("capture ${data?.size} $sampleRate/$channelCount")
            }

            override fun onRenderAudio(data: ByteArray, bitPerSample: Int, sampleRate: Long, packetStreamType: Int, channelCount: Int) {
                got.add("render ${data.size} $sampleRate/$channelCount")
            }

            override fun onAudioData(roomId: String?, data: ByteArray) { got.add("room $roomId ${data.size}") }

            override fun onAudioVolumes(infos: Array<com.thunder.livesdk.ThunderEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
                got.add("volume ${infos?.joinToString { "${it.uid}:${it.volume}" }}")
            }
        })
        // Capture callbacks are asked for at 16000 Hz mono and render callbacks at 48000 Hz
        // stereo; the entries in got record these formats.
        voice.enableCapturePcmDataCallBack(true, 16000, 1)
        voice.enableRenderPcmDataCallBack(true, 48000, 2)
        // Subscribing to uid 307 in au-other is what lets that room's capture arrive as room data.
        voice.subscribeOtherRoomVoice("au-other", mutableListOf(307L), false)
        val saved = File(RuntimeEnvironment.getApplication().filesDir, "saved.pcm")
        assertTrue(voice.startAudioSaver(saved.path, 0, 0))
        val neighbour = Voice.user(306L, "au-e")
        val other = Voice.user(307L, "au-other")
        // Passing false leaves both users' local audio running, so their captures are sent.
        neighbour.audioLiveService.stopLocalAudioStream(false)
        other.audioLiveService.stopLocalAudioStream(false)
        // Eight bytes: two little-endian 16-bit samples, then four zero bytes left from the
        // allocation.
        val pcm = ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(16384).putShort(-8192).array()

        // The neighbour's capture is expected to give a volume entry and a render entry, the other
        // room's capture a room entry, and the own capture a capture entry, in that order.
        neighbour.audioLiveService.capture(pcm, 48000, 2)
        other.audioLiveService.capture(pcm, 48000, 2)
        Voice.client(305L).audioLiveService.capture(pcm, 16000, 1)
        // With render callbacks off and 306 muted, the neighbour's second capture adds nothing to
        // got.
        voice.enableRenderPcmDataCallBack(false, 48000, 2)
        voice.muteRemoteAudioStream(306L, true)
        Voice.settle()
        neighbour.audioLiveService.capture(pcm, 48000, 2)
        Voice.settle()

        assertEquals(listOf("volume 306:50", "render 8 48000/2", "room au-other 8", "capture 8 16000/1"), got)
        assertTrue(voice.stopAudioSaver())
        // A second stop is expected to return false, since the saver has already stopped.
        assertFalse(voice.stopAudioSaver())
        // The saved file must hold exactly one copy of pcm.
        assertArrayEquals(pcm, saved.readBytes())
    }

    @Test
    fun pcmToAacIsComputedFromItsInput() {
        val voice = Voice.start()
        // Two different inputs must give different outputs; a null input gives an empty array, not
        // null.
        val a = voice.transformPcm2Acc(ByteArray(64) { it.toByte() }, 44100, 2)!!
        val b = voice.transPCM2AAC(ByteArray(64) { (it * 3).toByte() }, 44100, 2)
        assertNotEquals(a.toList(), b.toList())
        assertEquals(listOf(0xFF, 0xF1), a.take(2).map { it.toInt() and 0xFF })
        assertEquals(0, voice.transPCM2AAC(null, 44100, 2).size)
    }

    @Test
    fun mediaExtraInfoIsSentUntilStoppedAndReceivedPerBizCode() {
        val voice = Voice.joined("au-f", 308L)
        val peer = Voice.user(309L, "au-f")
        val atPeer = mutableListOf<Int>()
        peer.registerAbsThunderEventListener(object : AbscThunderEventListener() {
            override fun onRecvMediaExtraInfo(uid: String, data: ByteBuffer, dataLen: Int) {
                atPeer.add(MediaEntity.parseFrom(data.array())!!.bizCode)
            }
        })
        val received = mutableListOf<String>()
        val receiver = object : OnRecvMediaExtraInfoListener {
            override fun onRecvMediaExtraInfo(uid: String, entity: MediaEntity) { received.add("$uid ${String(entity.content)}") }
        }
        // Only entities with bizCode 9 reach this receiver; bizCode 8 is dropped, and so is the
        // late 9 sent after unregistering.
        voice.registerMediaExtraInfoReceiver(9, receiver)
        voice.startSendMediaExtraInfo(MediaEntity(7, "seat".toByteArray()))
        // While sending is on, 1000 ms of settle is expected to deliver bizCode 7 twice, and the
        // 3000 ms after stopping deliver none.
        Voice.settle(1000)
        voice.stopSendMediaExtraInfo(7)
        Voice.settle(3000)
        assertEquals(listOf(7, 7), atPeer)

        peer.sendMediaExtraInfo(MediaEntity(9, "hi".toByteArray()).toByteArray())
        peer.sendMediaExtraInfo(MediaEntity(8, "no".toByteArray()).toByteArray())
        Voice.settle()
        voice.unRegisterMediaExtraInfoReceiver(9, receiver)
        peer.sendMediaExtraInfo(MediaEntity(9, "late".toByteArray()).toByteArray())
        Voice.settle()
        // The receiver gets the sender's uid as a string next to the content.
        assertEquals(listOf("309 hi"), received)

        voice.setMiddlewareInfo("mw")
        assertEquals("mw", Voice.client(308L).middlewareInfo)
        assertEquals(0, voice.sendUserAppMsgData(byteArrayOf(1), 309L, 0L))
        // Null data returns -1, and a one-byte array returns 0.
        assertEquals(-1, voice.sendUserAppMsgData(null, 309L, 0L))
    }
}
