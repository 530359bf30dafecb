// Stand-in for the app's live video callback; every event has an empty default.
package com.yy.appbase.live

interface LiveCallback {
    fun onSourceChange(isCdn: Boolean) {}

    fun onJoinChannelSuccess(channel: String?, uid: String?, elapsed: Int) {}

    fun onVideoSizeChange(uid: Long, width: Int, height: Int, rotation: Int) {}

    fun onVideoStart(anchorId: Long, width: Int, height: Int, isCdn: Boolean) {}

    fun onVideoStop(uid: Long) {}

    fun onVideoStreamOpen(anchorId: Long) {}
}
