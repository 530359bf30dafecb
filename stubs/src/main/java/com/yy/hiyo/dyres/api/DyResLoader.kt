// Stand-in for the dynamic resource loader: sets the resource it was asked to show on the view (no download here).
package com.yy.hiyo.dyres.api

import com.opensource.svgaplayer.SVGAImageView

class DResource(val dir: String, val md5: String)

object DyResLoader {
    @JvmStatic fun loadSvga(view: SVGAImageView, dr: DResource, autoPlay: Boolean) {
        view.tag = dr
        if (autoPlay) view.startAnimation()
    }
}
