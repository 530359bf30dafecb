package com.yy.voice.yyvoicemanager.yyvoicesdk

import java.nio.ByteBuffer
import tv.athena.live.player.IAthLiveMediaPlayer
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

/**
 * Where a watcher's results go: play state, the owner's stream, frames, extra info, audio and volumes.
 */
interface WatchResultCallback {
    /** Video is playing (true) or no longer (false). */
    fun onVideoPlaying(playing: Boolean)

    /** The owner's stream opened (false) or ended (true). */
    fun onOwnerStream(uid: String?, ended: Boolean)

    /** A frame size: the first frame when first is true, later a size change. */
    fun onVideoSize(uid: String, width: Int, height: Int, elapsed: Int, first: Boolean = false)

    /** Media extra info carried by the stream. */
    fun onMediaExtraInfo(uid: String?, data: ByteBuffer?, len: Int)

    fun onAudioPlayData(data: ByteArray?, cpt: Long, pts: Long, uid: Long, duration: Long)

    fun onPlayVolumeIndication(player: IAthLiveMediaPlayer?, infos: ArrayList<out ProxyAudioVolumeInfo?>?, length: Int)

    /** Spectrum of the audio played. */
    fun onAudioPlaySpectrumData(data: ByteArray?)

    /** Rendered PCM. */
    fun onAudioRenderPcmData(pcm: ByteArray?, size: Int, duration: Long, sampleRate: Int, channel: Int)

    /** Room info sent when registering for line info. */
    fun roomInfo(): String?
}
