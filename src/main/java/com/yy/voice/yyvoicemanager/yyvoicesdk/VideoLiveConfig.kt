package com.yy.voice.yyvoicemanager.yyvoicesdk

/** Whether the anchor's live is a video live: set when its video is prepared, cleared when the live stops. */
object VideoLiveConfig {
    @Volatile private var video = false

    fun isVideo() = video

    fun setVideo(isVideo: Boolean) {
        video = isVideo
    }
}
