// Stand-in for the voice base API's media v1 protocol: the voice manager and the watch listeners.
package com.yy.hiyo.voice.base.mediav1.protocal

import com.yy.hiyo.voice.base.mediav1.bean.StateContainer
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo

interface IVoiceManager {
    fun subscribeOtherRoomVoice(otherCid: String, uids: List<Long>, disSubPrevious: Boolean)

    fun unsubscribeOtherRoomVoice(otherCid: String, uids: List<Long>)

    fun unsubscribeOtherRoomVoice(otherCid: String)

    fun unsubscribeAllOtherRoomVoice()
}

enum class WatchFail { TIMEOUT, PLAY_ERROR }

fun interface OnWatchFailCallback {
    fun onWatchFailCallback(state: StateContainer, fail: WatchFail, msg: String)
}

fun interface OnVideoPlayListener {
    fun onVideoPlay(stream: StreamInfo)
}

fun interface OnVideoSizeChangeListener {
    fun onVideoSizeChangeListener(uid: String, width: Int, height: Int, rotation: Int)
}
