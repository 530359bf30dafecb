// Stand-in for the RTC SDK's audio service (part of the SDK stand-in in ILiveService.kt): local and remote audio,
// subscriptions to other rooms, voice effects, PCM callbacks, the audio saver, file players and the microphone.
package com.yy.hiyo.voice.base.mediav1.service

import com.thunder.livesdk.ThunderAudioFilePlayer
import com.thunder.livesdk.ThunderRtcConstant
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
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
    @Volatile private var saver: OutputStream? = null
    @Volatile private var saverMode = 0

    fun createAudioFilePlayer() = ThunderAudioFilePlayer().also { players.add(it) }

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
     * joined rooms hear it (volume and render PCM), and clients that subscribed to this user get it as room audio.
     */
    fun capture(pcm: ByteArray, sampleRate: Int, channel: Int) {
        save(pcm, false)
        capturePcm?.let { (rate, ch) -> client.fire { onCapturePcmData(pcm, rate, ch) } }
        if (localAudioStopped) return
        var peak = 0
        for (i in 0 until pcm.size / 2) peak = maxOf(peak, abs(ByteBuffer.wrap(pcm, i * 2, 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).short.toInt()))
        val volume = peak * micVolume / 32768
        client.others().forEach { it.audioLiveService.hear(client.uid, pcm, volume) }
        client.rooms.forEach { room ->
            LiveMediaServer.clients.filter { "$room/${client.uid}" in it.audioLiveService.subscriptions }
                .forEach { it.fire { onRoomAudioData(room, ByteBuffer.wrap(pcm), sampleRate) } }
        }
    }

    private fun hear(uid: String, pcm: ByteArray, volume: Int) {
        if (allRemoteStopped || uid in stoppedRemoteUids) return
        save(pcm, true)
        client.fire { onPlayVolumeIndication(arrayListOf(ProxyAudioVolumeInfo(uid, volume)), volume) }
        renderPcm?.let { (rate, ch) -> client.fire { onRenderPcmData(pcm, rate, ch) } }
    }
}
