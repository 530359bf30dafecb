/*
 * Applies one captured video effect through VideoEffectManager when run.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.yy.hiyo.voice.base.bean.VideoEffect

internal class VideoEffectTask(private val effect: VideoEffect) : Runnable {
    override fun run() {
        VideoEffectManager.setVideoEffect(effect)
    }
}
