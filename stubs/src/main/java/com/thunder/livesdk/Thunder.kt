// Stand-in for the Thunder RTC SDK's types: event beans, effect parameters, encoder config and the file player.
package com.thunder.livesdk

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile

abstract class ThunderEventHandler {
    class AudioVolumeInfo {
        var uid = ""
        var volume = 0
    }

    class RoomStats(val roomId: String)
}

class ThunderRtcConstant {
    class ReverbExParameter {
        var mRoomSize = 0f
        var mPreDelay = 0f
        var mReverberance = 0f
        var mHfDamping = 0f
        var mToneLow = 0f
        var mToneHigh = 0f
        var mWetGain = 0f
        var mDryGain = 0f
        var mStereoWidth = 0f
    }

    class CompressorParam {
        var mThreshold = 0
        var mMakeupGain = 0
        var mRatio = 0
        var mKnee = 0
        var mReleaseTime = 0
        var mAttackTime = 0
    }

    class LimterParam {
        var fCeiling = 0f
        var fThreshold = 0f
        var fPreGain = 0f
        var fRelease = 0f
        var fAttack = 0f
        var fLookahead = 0f
        var fLookaheadRatio = 0f
        var fRMS = 0
        var fStLink = 0
    }
}

class ThunderVideoEncoderConfiguration(playType: Int, val publishMode: Int)

/**
 * Plays a local file as music: its length is the file's size read as 44.1 kHz 16-bit stereo PCM, its position
 * runs on the clock while playing. Events (EVENT_*) arrive on the main thread, and so does each window of the PCM
 * played (onPlayed, every WINDOW_MS).
 */
class ThunderAudioFilePlayer {
    private val handler = Handler(Looper.getMainLooper())
    private val endTask = Runnable { onEnd() }
    private val windowTask: Runnable = Runnable {
        val file = path?.takeIf { isPlaying } ?: return@Runnable
        onPlayed?.invoke(window(file))
        handler.postDelayed(windowTask, WINDOW_MS)
    }
    internal var onPlayed: ((ByteArray) -> Unit)? = null
    private var notify: ((event: Int, errorCode: Int) -> Unit)? = null
    @Volatile private var path: String? = null
    @Volatile private var positionMs = 0L
    @Volatile private var startedAt = 0L
    @Volatile var isPlaying = false
        private set
    @Volatile var volume = 100
        private set
    @Volatile var looping = false
        private set
    @Volatile private var totalMs = 0L

    fun setPlayerNotify(notify: (event: Int, errorCode: Int) -> Unit) { this.notify = notify }

    fun open(file: String): Boolean {
        stop()
        val f = File(file)
        if (!f.isFile) {
            fire(EVENT_ERROR, ERROR_OPEN)
            return false
        }
        path = file
        // The length comes from the byte count alone: 1,764,000 bytes give 1,764,000 * 1000 /
        // 176,400 = 10,000 ms. A compressed file such as an MP3 therefore gets a length far from
        // its real play time, whereas a real player takes the length from the decoded audio.
        totalMs = f.length() * 1000 / BYTES_PER_SECOND
        return true
    }

    fun play() {
        if (path == null || isPlaying) return
        positionMs = 0
        start()
        fire(EVENT_START, 0)
    }

    fun pause() {
        if (!isPlaying) return
        positionMs = getCurrentPlayTimeMS()
        isPlaying = false
        handler.removeCallbacks(endTask)
    }

    fun resume() { if (path != null && !isPlaying) start() }

    fun stop() {
        if (path == null) return
        handler.removeCallbacks(endTask)
        val wasPlaying = isPlaying
        isPlaying = false
        path = null
        positionMs = 0
        if (wasPlaying) fire(EVENT_END, 0)
    }

    fun setLooping(loop: Boolean) { looping = loop }

    fun setPlayVolume(volume: Int) { this.volume = volume.coerceIn(0, 100) }

    fun getTotalPlayTimeMS() = totalMs

    fun getCurrentPlayTimeMS(): Long =
        if (isPlaying) minOf(totalMs, positionMs + SystemClock.uptimeMillis() - startedAt) else positionMs

    private fun start() {
        isPlaying = true
        startedAt = SystemClock.uptimeMillis()
        handler.postDelayed(endTask, totalMs - positionMs)
        handler.removeCallbacks(windowTask)
        handler.post(windowTask)
    }

    /** The WINDOW_MS of PCM from the current position. */
    private fun window(file: String): ByteArray = RandomAccessFile(file, "r").use { f ->
        f.seek(getCurrentPlayTimeMS() * BYTES_PER_SECOND / 1000 / 4 * 4)
        val b = ByteArray((BYTES_PER_SECOND * WINDOW_MS / 1000).toInt())
        b.copyOf(maxOf(0, f.read(b)))
    }

    private fun onEnd() {
        positionMs = 0
        if (looping) return start()
        isPlaying = false
        fire(EVENT_END, 0)
    }

    private fun fire(event: Int, code: Int) { handler.post { notify?.invoke(event, code) } }

    companion object {
        const val EVENT_START = 1
        const val EVENT_END = 2
        const val EVENT_ERROR = 3
        const val ERROR_OPEN = -1
        private const val BYTES_PER_SECOND = 44100L * 2 * 2
        private const val WINDOW_MS = 100L
    }
}
