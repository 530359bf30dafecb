// Stand-in for the app's image loader: resources are set at once; a url is only recorded as the view's tag (no network here).
package com.yy.base.imageloader

import android.widget.ImageView

object ImageLoader {
    @JvmStatic fun loadImage(view: ImageView, resId: Int) { view.setImageResource(resId) }

    @JvmStatic fun loadImage(view: ImageView, url: String) { view.tag = url }
}
