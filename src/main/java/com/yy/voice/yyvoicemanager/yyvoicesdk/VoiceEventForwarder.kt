/*
 * Adapts the player's voice events onto voiceSdk. It answers channel, cid and plugin queries from
 * voiceSdk state, keeps the join listener list, and passes audio, mute, volume, lag and user state
 * events on. Some arguments are reshaped along the way: the sample rate becomes a string, null
 * audio bytes become an empty array, volume infos become Thunder objects, and lag states become
 * severities.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.thunder.livesdk.ThunderEventHandler
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.utils.StringUtils
import java.nio.ByteBuffer
import tv.athena.live.player.IAthLiveMediaPlayer
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

internal class VoiceEventForwarder(private val voiceSdk: VoiceSdk) : VoiceEventListener {
    override fun getChannelId(): String = voiceSdk.channelId

    /**
     * The cid is parsed only from join info that is present and not empty; otherwise null is
     * returned.
     */
    override fun getCurrentCid(): Long? {
        val ji = voiceSdk.joinInfo
        return if (ji != null && !ji.isEmpty) {
            StringUtils.safeParseLong(ji.cid)
        } else null
    }

    override fun getPluginId(): String = RuntimeContext.getChannelPluginId()

    override fun addJoinListener(listener: JoinRoomListener, notify: Boolean) {
        MLog.info(voiceSdk.tag, "mJoinRoomSuccessListener l:$listener, notify:$notify, success:${voiceSdk.mJoinSuccess}, cid:${voiceSdk.mCid}")
        // Listeners are added only once, so a repeated add does not cause duplicate notifications.
        if (!voiceSdk.mJoinRoomListeners.contains(listener)) {
            voiceSdk.mJoinRoomListeners.add(listener)
        }
        // With notify set, the listener at once gets the current join result. A missing cid
        // becomes an empty string, and failure reports code -1.
        if (notify) {
            val cid = voiceSdk.mCid ?: ""
            if (voiceSdk.mJoinSuccess) listener.onJoinSuccess(cid) else listener.onJoinFailed(cid, -1, "check join not success now")
        }
    }

    override fun removeJoinListener(listener: JoinRoomListener) {
        MLog.info(voiceSdk.tag, "unRegisterIJoiRoomListener l:$listener, success:${voiceSdk.mJoinSuccess}")
        voiceSdk.mJoinRoomListeners.remove(listener)
    }

    override fun onSourceChange(isCdn: Boolean) {
        MLog.info(voiceSdk.tag, "onSourceChange, isCdn:$isCdn")
        voiceSdk.liveCallback?.onSourceChange(isCdn)
    }

    override fun onUserState(uid: String, role: Int, reason: Int, rate: Int) {
        voiceSdk.onUserState(uid, role, reason, rate)
    }

    override fun onUserState(uid: String, role: Int, reason: Int, rate: Int, flag: Boolean) {
        voiceSdk.onUserState(uid, role, reason, rate, flag)
    }

    override fun onAudioStreamState(stream: String?, isVideo: Boolean) {
        voiceSdk.onAudioStreamState(stream, isVideo)
    }

    override fun onRawAudio(bytes: ByteArray?, bitPerSample: Long, packetStreamType: Long, samplerate: Long, channelCount: Long) {
        super.onRawAudio(bytes, bitPerSample, packetStreamType, samplerate, channelCount)
        // This overload hands the sample rate to voiceSdk as a string.
        voiceSdk.onRawAudio(bytes, bitPerSample, packetStreamType, samplerate.toString(), channelCount)
    }

    override fun onRawAudio(bytes: ByteArray?) {
        super.onRawAudio(bytes)
        voiceSdk.onRawAudio(bytes)
    }

    override fun onRawAudio(bytes: ByteArray?, bitPerSample: Int, sampleRate: Long, packetStreamType: Int, channelCount: Int) {
        super.onRawAudio(bytes, bitPerSample, sampleRate, packetStreamType, channelCount)
        // Null bytes are replaced by an empty array before forwarding.
        voiceSdk.onRawAudio(bytes ?: ByteArray(0), bitPerSample, sampleRate, packetStreamType, channelCount)
    }

    override fun onMuteState(isMute: Boolean) {
        super.onMuteState(isMute)
        voiceSdk.updateMicState(isMute)
    }

    override fun onAudioVolumes(mediaPlayer: IAthLiveMediaPlayer?, infos: ArrayList<out ProxyAudioVolumeInfo>?, totalVolume: Int) {
        // Each proxy info is copied into a Thunder AudioVolumeInfo, taking only uid and volume. A
        // null list is forwarded as null.
        val converted = infos?.map { info ->
            ThunderEventHandler.AudioVolumeInfo().also {
                it.uid = info.uid
                it.volume = info.volume
            }
        }?.toTypedArray()
        voiceSdk.notifyAudioVolumes(converted, totalVolume)
    }

    /**
     * A lagState of 0 gives severity 1. Any other value gives severity 2 and also passes the raw
     * state, so a state of 3 gives onAudienceLag("0", 2, 3).
     */
    override fun onAudienceLag(lagState: Int) {
        if (lagState == 0) {
            voiceSdk.mLagCallbacks.forEach { it.onAudienceLag("0", 1) }
        } else {
            voiceSdk.mLagCallbacks.forEach { it.onAudienceLag("0", 2, lagState) }
        }
    }

    override fun onAudioData(troomid: String?, buffer: ByteBuffer?, sampleRate: Int) {
        super.onAudioData(troomid, buffer, sampleRate)
        // A null buffer drops the callback; otherwise the buffer's backing array is forwarded.
        val array = buffer?.array() ?: return
        voiceSdk.onAudioData(troomid, array)
    }
}
