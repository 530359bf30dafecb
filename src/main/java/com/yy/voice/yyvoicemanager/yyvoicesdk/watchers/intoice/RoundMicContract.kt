/*
 * Declares the calls a host makes to attach, detach and update one round mic seat view, and to get
 * its root.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice

import android.view.View

interface RoundMicContract {

    fun onAttached()

    fun onDetached()

    fun setMicStatus(status : Int)

    fun setSpeaking(isSpeaking : Boolean)

    fun setSelected(isSelected : Boolean)

    fun getRootView() : View

}
