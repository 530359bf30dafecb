// Stand-in for the Athena live SDK's Thunder event listener: every event has an empty default.
package tv.athena.live.basesdk.thunderblotwrapper

import com.thunder.livesdk.ThunderEventHandler
import java.nio.ByteBuffer
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

abstract class AbscThunderEventListener {
    open fun onJoinRoomSuccess(room: String?, uid: String?, elapsed: Int) {}

    open fun onLeaveRoom(status: ThunderEventHandler.RoomStats?) {}

    open fun onStartPreview() {}

    open fun onLocalAudioMuted(muted: Boolean) {}

    open fun onCapturePcmData(data: ByteArray, sampleRate: Int, channel: Int) {}

    open fun onRenderPcmData(data: ByteArray, sampleRate: Int, channel: Int) {}

    open fun onPlayVolumeIndication(speakers: ArrayList<ProxyAudioVolumeInfo>, totalVolume: Int) {}

    /** Spectrum of the audio played, while enabled. */
    open fun onAudioPlaySpectrumData(data: ByteArray) {}

    /** Audio of a user in another room that this client subscribed to. */
    open fun onRoomAudioData(roomId: String, data: ByteBuffer, sampleRate: Int) {}

    open fun onRecvMediaExtraInfo(uid: String, data: ByteBuffer, dataLen: Int) {}

    /** A user of a joined room started (streamName set) or stopped (null) publishing video. */
    open fun onRemoteVideoPublish(uid: String, streamName: String?, codeRate: Int) {}

    open fun onAudienceLag(lagState: Int) {}

    open fun onNetworkQuality(uid: String, txQuality: Int, rxQuality: Int) {}

    open fun onLocalVideoStats(sentBitrate: Int, sentFrameRate: Int) {}

    open fun onRemoteVideoStats(uid: String, receivedBitrate: Int, frameRate: Int) {}
}
