package com.yy.voice.mediav1impl.room

import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.channelvoice.OnWatchStateListener

/**
 * A room's watch session: the callbacks that the result of its stream request reaches.
 */
class voidoice(
    private val noMatchCallback: OnNoMatchCodeRateCallback?,
    private val watchStateListener: OnWatchStateListener?
) {
    companion object {
        fun shortoice(o: voidoice) = o.noMatchCallback

        fun dooice(o: voidoice) = o.watchStateListener
    }
}

/** The stream request callback's link to its session. */
class VoidoiceWatchCallback(val outer: voidoice)
