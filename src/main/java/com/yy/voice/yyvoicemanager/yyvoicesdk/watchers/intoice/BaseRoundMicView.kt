package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice

import android.content.Context

/**
 * Base of a round seat: binding keeps the context it shows in.
 */
open class BaseRoundMicView {
    private lateinit var context: Context

    open fun bind(uid: Long, ctx: Context, listener: SeatClickListener?) {
        context = ctx
    }

    fun context(): Context = context
}
