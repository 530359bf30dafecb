/*
 * Declares the interface that the module's voice events pass through. It covers the joined
 * channel's id and cid, the plugin id, the join listeners, and the live service's user, stream,
 * mute, volume, lag and raw-audio events. The three onRawAudio overloads differ only by their
 * parameters: capture PCM with Long fields, the play spectrum alone, and render PCM with Int
 * fields. The defaults log sizes and rates under one tag.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.yy.base.logger.MLog
import java.nio.ByteBuffer
import tv.athena.live.player.IAthLiveMediaPlayer
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

/**
 * The voice events of the live service, and the join state the module keeps. The audio data defaults log what
 * arrived.
 */
interface VoiceEventListener {
    fun getChannelId(): String

    fun getCurrentCid(): Long?

    fun getPluginId(): String

    fun addJoinListener(listener: JoinRoomListener, notify: Boolean)

    fun removeJoinListener(listener: JoinRoomListener)

    fun onSourceChange(isCdn: Boolean)

    fun onUserState(uid: String, role: Int, reason: Int, rate: Int)

    /**
     * Like the four-argument form, plus a Boolean; VoiceSdk's onRemoteVideoPublish calls this one
     * with true.
     */
    fun onUserState(uid: String, role: Int, reason: Int, rate: Int, flag: Boolean)

    fun onAudioStreamState(stream: String?, isVideo: Boolean)

    /** Captured PCM. */
    fun onRawAudio(bytes: ByteArray?, bitPerSample: Long, packetStreamType: Long, samplerate: Long, channelCount: Long) {
        // Only the byte count, sample rate and channel count are logged, never the bytes
        // themselves.
        MLog.info(TAG, "onRawAudio capture ${bytes?.size}, $samplerate/$channelCount")
    }

    /** Spectrum of the audio played. */
    fun onRawAudio(bytes: ByteArray?) {
        MLog.info(TAG, "onRawAudio spectrum ${bytes?.size}")
    }

    /** Rendered PCM. */
    fun onRawAudio(bytes: ByteArray?, bitPerSample: Int, sampleRate: Long, packetStreamType: Int, channelCount: Int) {
        MLog.info(TAG, "onRawAudio render ${bytes?.size}, $sampleRate/$channelCount")
    }

    fun onMuteState(isMute: Boolean) {
        MLog.info(TAG, "onMuteState $isMute")
    }

    fun onAudioVolumes(mediaPlayer: IAthLiveMediaPlayer?, infos: ArrayList<out ProxyAudioVolumeInfo>?, totalVolume: Int)

    fun onAudienceLag(lagState: Int)

    /** Audio of another room's user. */
    fun onAudioData(troomid: String?, buffer: ByteBuffer?, sampleRate: Int) {
        // remaining() counts the bytes from the buffer's position without moving it, so logging
        // leaves the buffer readable.
        MLog.info(TAG, "onAudioData $troomid ${buffer?.remaining()}, $sampleRate")
    }

    companion object {
        private const val TAG = "VoiceEventListener"
    }
}
