// Stand-in for the app's recyclable image view: a plain ImageView.
package com.yy.base.imageloader.view

import android.content.Context
import android.util.AttributeSet
import com.yy.base.memoryrecycle.views.YYImageView

open class RecycleImageView @JvmOverloads constructor(c: Context, a: AttributeSet? = null) : YYImageView(c, a)
