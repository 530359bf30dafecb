// Stand-in for the RTC SDK's audio service (part of the SDK stand-in in ILiveService.kt): local and remote audio,
// subscriptions to other rooms, voice effects, PCM callbacks, the audio saver, file players, the microphone and the
// spectrum of what is played.
package com.yy.hiyo.voice.base.mediav1.service

import android.os.SystemClock
import com.thunder.livesdk.ThunderAudioFilePlayer
import com.thunder.livesdk.ThunderRtcConstant
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

class AudioLiveService internal constructor(private val client: LiveServiceStandIn) {
    @Volatile var localAudioStopped = true
        private set
    @Volatile var publishMode = 0
        private set
    @Volatile var micVolume = 100
        private set
    val stoppedRemoteUids: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var allRemoteStopped = false
        private set
    /** "roomId/uid" of the users of other rooms this client hears. */
    val subscriptions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val players = CopyOnWriteArrayList<ThunderAudioFilePlayer>()
    @Volatile var reverbEnabled = false
        private set
    @Volatile var reverbParameter: ThunderRtcConstant.ReverbExParameter? = null
        private set
    @Volatile var equalizerEnabled = false
        private set
    @Volatile var eqGains: IntArray? = null
        private set
    @Volatile var compressorEnabled = false
        private set
    @Volatile var compressorParam: ThunderRtcConstant.CompressorParam? = null
        private set
    @Volatile var limiterEnabled = false
        private set
    @Volatile var limiterParam: ThunderRtcConstant.LimterParam? = null
        private set
    @Volatile var ktvEffect: Any? = null
        private set
    @Volatile var voiceChanger = 0
        private set
    @Volatile var soundEffect = 0
        private set
    @Volatile var aiDenoise = false
        private set
    /** Sample rate and channels of the enabled PCM callbacks, null while off. */
    @Volatile var capturePcm: Pair<Int, Int>? = null
        private set
    @Volatile var renderPcm: Pair<Int, Int>? = null
        private set
    /** Whether played audio (music, watched lines) gives spectrum data. */
    @Volatile var playSpectrum = false
        private set
    @Volatile private var saver: OutputStream? = null
    @Volatile private var saverMode = 0
    /** The latest volume of each user heard, with when it came. */
    private val heardVolumes = ConcurrentHashMap<String, Pair<Int, Long>>()

    fun createAudioFilePlayer() = ThunderAudioFilePlayer().also { p ->
        p.onPlayed = { pcm -> if (playSpectrum) client.fire { onAudioPlaySpectrumData(spectrum(pcm, 2)) } }
        players.add(p)
    }

    fun enableAudioPlaySpectrum(enable: Boolean) { playSpectrum = enable }

    fun destroyAudioFilePlayer(player: ThunderAudioFilePlayer) {
        player.stop()
        players.remove(player)
    }

    /** 0 when the subscription changed, -1 when it already was so. */
    fun addSubscribe(cid: String, uid: String) = if (subscriptions.add("$cid/$uid")) 0 else -1

    fun removeSubscribe(cid: String, uid: String) = if (subscriptions.remove("$cid/$uid")) 0 else -1

    fun stopLocalAudioStream(stop: Boolean) {
        if (localAudioStopped == stop) return
        localAudioStopped = stop
        client.fire { onLocalAudioMuted(stop) }
    }

    fun setPublishMode(mode: Int) { publishMode = mode }

    fun setMicVolume(volume: Int) { micVolume = volume.coerceIn(0, 100) }

    fun stopRemoteAudioStream(uid: String, stop: Boolean) {
        if (stop) stoppedRemoteUids.add(uid) else stoppedRemoteUids.remove(uid)
    }

    fun stopAllRemoteAudioStreams(stop: Boolean) { allRemoteStopped = stop }

    fun setEnableReverb(enable: Boolean) { reverbEnabled = enable }

    /** Parameters are taken only while the effect is enabled: 0, else -1. */
    fun setReverbExParameter(p: ThunderRtcConstant.ReverbExParameter) = accept(reverbEnabled) { reverbParameter = p }

    fun setEnableEqualizer(enable: Boolean) { equalizerEnabled = enable }

    /** Ten bands of -12..12 dB while the equalizer is enabled: 0, else -1. */
    fun setEqGains(gains: IntArray) = accept(equalizerEnabled && gains.size == 10 && gains.all { it in -12..12 }) { eqGains = gains.copyOf() }

    fun setEnableCompressor(enable: Boolean) { compressorEnabled = enable }

    fun setCompressorParam(p: ThunderRtcConstant.CompressorParam) = accept(compressorEnabled) { compressorParam = p }

    fun setEnableLimiter(enable: Boolean) { limiterEnabled = enable }

    fun setLimiterParam(p: ThunderRtcConstant.LimterParam) = accept(limiterEnabled) { limiterParam = p }

    private fun accept(ok: Boolean, set: () -> Unit): Int {
        if (ok) set()
        return if (ok) 0 else -1
    }

    fun setKtvEffect(effect: Any?) { ktvEffect = effect }

    fun setVoiceChanger(mode: Int) { voiceChanger = mode }

    fun setSoundEffect(mode: Int) { soundEffect = mode }

    fun enableAIDenoise(enable: Boolean) { aiDenoise = enable }

    fun enableCapturePcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int) { capturePcm = if (enable) sampleRate to channel else null }

    fun enableRenderPcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int) { renderPcm = if (enable) sampleRate to channel else null }

    /** Saves what the microphone captures (saverMode 0), what is heard (1) or both (2) into fileName; fileMode 1 appends. */
    fun startAudioSaver(fileName: String, saverMode: Int, fileMode: Int): Boolean = try {
        stopAudioSaver()
        saver = FileOutputStream(fileName, fileMode == 1)
        this.saverMode = saverMode
        true
    } catch (e: Exception) {
        false
    }

    fun stopAudioSaver(): Boolean {
        val out = saver ?: return false
        saver = null
        out.close()
        return true
    }

    private fun save(pcm: ByteArray, heard: Boolean) {
        if (saverMode == 2 || (saverMode == 1) == heard) saver?.write(pcm)
    }

    /**
     * The microphone: 16-bit little-endian PCM captured on this client. While local audio is sent, the users of the
     * joined rooms hear it (volume and render PCM), players of this user's lines play it, and clients that subscribed
     * to this user get it as room audio.
     */
    fun capture(pcm: ByteArray, sampleRate: Int, channel: Int) {
        save(pcm, false)
        capturePcm?.let { (rate, ch) -> client.fire { onCapturePcmData(pcm, rate, ch) } }
        if (localAudioStopped) return
        var peak = 0
        for (i in 0 until pcm.size / 2) peak = maxOf(peak, abs(ByteBuffer.wrap(pcm, i * 2, 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).short.toInt()))
        val volume = peak * micVolume / 32768
        client.others().forEach { it.audioLiveService.hear(client.uid, pcm, volume) }
        LiveMediaServer.clients.forEach { it.videoLiveService.onPublisherAudio(client.uid, pcm, volume, sampleRate, channel) }
        client.rooms.forEach { room ->
            LiveMediaServer.clients.filter { "$room/${client.uid}" in it.audioLiveService.subscriptions }
                .forEach { it.fire { onRoomAudioData(room, ByteBuffer.wrap(pcm), sampleRate) } }
        }
    }

    /** Each volume report lists every user heard in the last SPEAKER_MS. */
    private fun hear(uid: String, pcm: ByteArray, volume: Int) {
        if (allRemoteStopped || uid in stoppedRemoteUids) return
        save(pcm, true)
        val now = SystemClock.uptimeMillis()
        heardVolumes[uid] = volume to now
        val speakers = heardVolumes.filterValues { now - it.second <= SPEAKER_MS }.map { (u, v) -> ProxyAudioVolumeInfo(u, v.first) }
        client.fire { onPlayVolumeIndication(ArrayList(speakers), speakers.maxOf { it.volume }) }
        renderPcm?.let { (rate, ch) -> client.fire { onRenderPcmData(pcm, rate, ch) } }
    }

    companion object {
        private const val SPEAKER_MS = 1000L
    }
}

/** Levels (0..255) of SPECTRUM_BANDS frequency bands of the first channel of 16-bit little-endian PCM, from a DFT. */
internal fun spectrum(pcm: ByteArray, channel: Int): ByteArray {
    val buf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    val s = DoubleArray(minOf(buf.remaining() / channel, 1024)) { buf.get(it * channel).toDouble() }
    return ByteArray(SPECTRUM_BANDS) { band ->
        val k = 2 * PI * (band + 1) / (SPECTRUM_BANDS * 4)
        var re = 0.0
        var im = 0.0
        s.forEachIndexed { i, v ->
            re += v * cos(k * i)
            im += v * sin(k * i)
        }
        (hypot(re, im) * 2 / s.size / 32768 * 255).coerceIn(0.0, 255.0).toInt().toByte()
    }
}

private const val SPECTRUM_BANDS = 16
