package com.yy.voice.yyvoicemanager.yyvoicesdk

import java.nio.ByteBuffer
import tv.athena.live.player.IAthLiveMediaPlayer
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

/**
 * Where a watcher's results go: play state, the owner's stream, frames, extra info, audio and volumes.
 */
interface finaloice {
    /** Video is playing (true) or no longer (false). */
    fun dooice(b: Boolean)

    /** The owner's stream opened (false) or ended (true). */
    fun dooice(uid: String?, b: Boolean)

    /** A frame size: the first frame when first is true, later a size change. */
    fun dooice(uid: String, width: Int, height: Int, elapsed: Int, first: Boolean = false)

    /** Media extra info carried by the stream. */
    fun dooice(uid: String?, data: ByteBuffer?, len: Int)

    fun dooice(data: ByteArray?, cpt: Long, pts: Long, uid: Long, duration: Long)

    fun dooice(player: IAthLiveMediaPlayer?, infos: ArrayList<out ProxyAudioVolumeInfo?>?, length: Int)

    /** Spectrum of the audio played. */
    fun dooice(data: ByteArray?)

    /** Rendered PCM. */
    fun dooice(pcm: ByteArray?, size: Int, duration: Long, sampleRate: Int, channel: Int)

    /** Room info sent when registering for line info. */
    fun dooice(): String?
}
