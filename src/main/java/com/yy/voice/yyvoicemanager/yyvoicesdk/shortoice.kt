package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.view.View
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import java.util.WeakHashMap

/**
 * An audience watcher: reset, error and rate listeners, start watching.
 */
interface shortoice {
    /** Resets the watcher. */
    fun intoice()

    fun dooice(listener: finallyoice?)

    fun dooice(listener: breakoice?)

    fun dooice(
        roomLiveService: ILiveService?, watchView: View, roomOwnerUid: Long, streamDefinition: String,
        codeRate: String, callback: OnNoMatchCodeRateCallback?
    )

    fun dooice(listener: packageoice?)

    /** The packageoice listener of each watcher that has one. */
    companion object dooice {
        private val listeners = WeakHashMap<shortoice, packageoice>()

        fun dooice(w: shortoice) = synchronized(listeners) { listeners.remove(w) }

        fun dooice(w: shortoice, listener: packageoice?) = synchronized(listeners) {
            if (listener == null) listeners.remove(w) else listeners[w] = listener
        }
    }
}
