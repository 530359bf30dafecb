/*
 * Moves itself into whichever container it is asked to cover and plays the SVGA light effect from
 * a config item there. show detaches the view from its old parent, adds it full-size to the
 * target, loads the animation and records the resource md5. hide stops playback, hides the view
 * and clears that md5. The md5 is the only shared state.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.opensource.svgaplayer.SVGAImageView
import com.yy.appbase.unifyconfig.config.MultiVideoLightConfig
import com.yy.appbase.unifyconfig.config.MultiVideoLightItemData
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYRelativeLayout
import com.yy.hiyo.dyres.api.DyResLoader
import com.yy.voice.R

class LightEffectView : YYRelativeLayout {
    private val svgaView: SVGAImageView
    /**
     * Md5 of the loaded resource. show returns early while it matches, and hide clears it so the
     * same resource can be shown again.
     */
    private var currentMd5: String = ""

    constructor(ctx: Context) : super(ctx) {
        LayoutInflater.from(ctx)
            .inflate(R.layout.dooice, this)
        svgaView = findViewById(R.id.tryoice)
    }

    fun show(data: MultiVideoLightItemData, toShow: ViewGroup) {
        if (data.dresource?.md5 == currentMd5) {
            return
        }
        MLog.info("LightEffectView", "showLight , data" + data.dresource?.dir + " c:$toShow")
        // Removing first avoids the exception addView raises for a child that already has a
        // parent.
        removeSelfFromParent()
        // The effect covers the whole target container.
        toShow.addView(this, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        DyResLoader.loadSvga(svgaView, MultiVideoLightConfig.parseToDr(data.dresource!!), true)
        currentMd5 = data.dresource?.md5 ?: ""
        visibility = View.VISIBLE
    }

    fun hide() {
        currentMd5 = ""
        svgaView.stopAnimation()
        visibility = View.GONE
    }

    // Detaches this view from its current parent; failures only propagate in local builds.
    private fun removeSelfFromParent() {
        if (parent != null && parent is ViewGroup) {
            try {
                (parent as ViewGroup).removeView(this)
            } catch (e: Exception) {
                MLog.error("removeSelfFromParent", e)
                if (RuntimeContext.isLocalBuild()) {
                    throw e
                }
            }
        }
    }

    companion object
}
