/*
 * Turns the result of a stream request into watch-state events on owner.outer. Success logs a
 * code-rate change through noMatchCallback and posts onAudienceWatch(false, -3) to the main
 * thread. Failure posts onAudienceWatch(false, errCode) there.
 */
package com.yy.voice.mediav1impl.room

import com.yy.appbase.callback.ICommonCallback
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo

class WatchStreamCallback(private val owner: SessionWatchCallback) :
    ICommonCallback<StreamInfo?> {
    /**
     * info and ext are ignored; the listener is looked up when the posted task runs, so a listener
     * set later is still reached.
     */
    fun onStreamReady(info: StreamInfo?, vararg ext: Any) {
        owner.outer.noMatchCallback
            ?.codeRadeChangeInfo("thunder观看")
        YYTaskExecutor.postToMainThread(Runnable {
            val listener = owner.outer.watchStateListener
            listener?.onAudienceWatch(false, -3)
        })
    }

    override fun onSuccess(info: StreamInfo?, vararg ext: Any) {
        onStreamReady(info, *ext)
    }

    /**
     * The listener hears the failure's code on the main thread.
     */
    override fun onFail(errCode: Int, msg: String?, vararg ext: Any) {
        YYTaskExecutor.postToMainThread(Runnable {
            owner.outer.watchStateListener?.onAudienceWatch(false, errCode)
        })
    }
}
