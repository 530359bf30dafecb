// Stand-in for the voice base API's event callbacks.
package com.yy.hiyo.voice.base.bean.event

import com.thunder.livesdk.ThunderEventHandler

interface OnNoMatchCodeRateCallback {
    fun codeRadeChangeInfo(msg: String)
}

/** What a joined channel's voice reports to the app; every event has an empty default. */
interface VoiceCallBack {
    fun onMicStateChanged(isMute: Boolean) {}

    fun onUserState(uid: String, role: Int, reason: Int, rate: Int, isVideo: Boolean) {}

    fun onStreamState(stream: String?, isVideo: Boolean) {}

    fun onCaptureAudio(data: ByteArray?, bitPerSample: Long, packetStreamType: Long, sampleRate: String, channelCount: Long) {}

    fun onAudioSpectrum(data: ByteArray?) {}

    fun onRenderAudio(data: ByteArray, bitPerSample: Int, sampleRate: Long, packetStreamType: Int, channelCount: Int) {}

    fun onAudioData(roomId: String?, data: ByteArray) {}

    fun onAudioVolumes(infos: Array<ThunderEventHandler.AudioVolumeInfo>?, totalVolume: Int) {}
}
