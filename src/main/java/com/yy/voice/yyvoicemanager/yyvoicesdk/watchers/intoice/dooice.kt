package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice

import android.content.Context

/**
 * Base of a round seat: binding keeps the context it shows in.
 */
open class dooice {
    private lateinit var context: Context

    open fun dooice(uid: Long, ctx: Context, listener: byteoice?) {
        context = ctx
    }

    fun dooice(): Context = context
}
