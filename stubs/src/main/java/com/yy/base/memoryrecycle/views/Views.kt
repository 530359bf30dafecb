// Stand-ins for the app's memory-recycling views: the plain Android views they extend.
package com.yy.base.memoryrecycle.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

open class YYFrameLayout @JvmOverloads constructor(c: Context, a: AttributeSet? = null) : FrameLayout(c, a)

open class YYImageView @JvmOverloads constructor(c: Context, a: AttributeSet? = null) : ImageView(c, a)

open class YYRelativeLayout @JvmOverloads constructor(c: Context, a: AttributeSet? = null) : RelativeLayout(c, a)

open class YYTextView @JvmOverloads constructor(c: Context, a: AttributeSet? = null) : TextView(c, a)
