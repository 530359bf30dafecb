/*
 * Wraps a Kotlin lambda as a Runnable that runs it.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

internal class CallbackTask(private val block: () -> Unit) : Runnable {
    override fun run() = block.invoke()
}
