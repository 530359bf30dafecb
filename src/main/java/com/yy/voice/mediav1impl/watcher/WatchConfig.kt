package com.yy.voice.mediav1impl.watcher

/**
 * Watch config. firstIdle: the player's first idle status is part of starting, not an end of playing.
 */
class WatchConfig(private val firstIdle: Boolean) {
    fun isFirstIdle() = firstIdle
}
