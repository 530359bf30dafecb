package com.yy.voice.mediav1impl.room

import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.channelvoice.OnWatchStateListener

/**
 * A room's watch session: the callbacks that the result of its stream request reaches.
 */
class WatchSession(
    val noMatchCallback: OnNoMatchCodeRateCallback?,
    val watchStateListener: OnWatchStateListener?
)

/** The stream request callback's link to its session. */
class SessionWatchCallback(val outer: WatchSession)
