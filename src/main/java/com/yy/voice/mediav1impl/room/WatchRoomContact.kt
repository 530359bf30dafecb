package com.yy.voice.mediav1impl.room

import com.yy.hiyo.voice.base.mediav1.bean.StateContainer

/**
 * What a watcher asks of the room it watches for.
 */
interface WatchRoomContact {
    /** True when the room picks the bitrate itself, false when the user chose one. */
    fun isAutoBitrate(): Boolean

    fun onWatchState(state: StateContainer)
}
