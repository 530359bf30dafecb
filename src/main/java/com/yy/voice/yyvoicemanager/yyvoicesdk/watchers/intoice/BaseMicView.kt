/*
 * Keeps one seat's uid, context and callback for subclasses, which draw the seat and show its user
 * info, mic state, speaking flag and avatar.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice

import android.content.Context
import android.view.View

/**
 * A seat in the multi-video mic container. bind keeps the seat's user, context and callback.
 */
abstract class BaseMicView {
    lateinit var context: Context
        private set
    private var uid = 0L
    private var seatCallback: SeatUserCallback? = null

    /**
     * Call this before reading context, since an unset lateinit property throws; until it runs,
     * uid stays 0 and the callback stays null.
     */
    open fun bind(uid: Long, ctx: Context, callback: SeatUserCallback?) {
        this.uid = uid
        context = ctx
        seatCallback = callback
    }

    fun userId() = uid

    fun callback() = seatCallback

    abstract fun showUserInfo()

    abstract fun hideUserInfo()

    abstract fun updateMicState(state: Int)

    abstract fun setSpeaking(speaking: Boolean)

    abstract fun setAvatarVisible(visible: Boolean)

    abstract fun rootView(): View
}
