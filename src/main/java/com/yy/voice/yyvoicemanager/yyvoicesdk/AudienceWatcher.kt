/*
 * Declares what an audience watcher offers: reset, error and code-rate listeners, a watch of a
 * room owner's stream in a view, and a watcher listener. The companion keeps one WatcherListener
 * per watcher in a WeakHashMap guarded by its own lock, so a watcher that nothing else references
 * drops out of the map.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.view.View
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import java.util.WeakHashMap

/**
 * An audience watcher: reset, error and rate listeners, start watching.
 */
interface AudienceWatcher {
    /** Resets the watcher. */
    fun reset()

    fun setWatchErrorListener(listener: WatchErrorListener?)

    fun setRateListener(listener: CodeRateListener?)

    fun startWatchLive(
        roomLiveService: ILiveService?, watchView: View, roomOwnerUid: Long, streamDefinition: String,
        codeRate: String, callback: OnNoMatchCodeRateCallback?
    )

    fun setWatcherListener(listener: WatcherListener?)

    /** The WatcherListener of each watcher that has one. */
    companion object {
        private val listeners = WeakHashMap<AudienceWatcher, WatcherListener>()

        fun removeListener(w: AudienceWatcher) = synchronized(listeners) { listeners.remove(w) }

        fun setListener(w: AudienceWatcher, listener: WatcherListener?) = synchronized(listeners) {
            // A null listener removes the watcher's entry instead of storing null.
            if (listener == null) listeners.remove(w) else listeners[w] = listener
        }
    }
}
