// Stand-in for the video-record module's player service API (its stand-in instance is in ServiceManagerProxy).
package com.yy.hiyo.videorecord

interface VideoSdkSoInitCallback {
    fun initComplete(success: Boolean)
}

interface IVideoPlayService {
    fun initVideoPlaySdk(cb: VideoSdkSoInitCallback)
}
