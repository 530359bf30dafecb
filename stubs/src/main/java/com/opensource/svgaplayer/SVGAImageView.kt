// Stand-in for the SVGA animation view: an ImageView that only records whether it is animating (no renderer here).
package com.opensource.svgaplayer

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

open class SVGAImageView @JvmOverloads constructor(c: Context, a: AttributeSet? = null) : ImageView(c, a) {
    var isAnimating = false
        private set

    fun startAnimation() { isAnimating = true }

    fun stopAnimation() { isAnimating = false }
}
