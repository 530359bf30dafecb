package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.ifoice

/** Told when a room's watched stream starts playing. */
interface WatchStateListener {
    fun onStreamPlaying(channelId: String?)
}
