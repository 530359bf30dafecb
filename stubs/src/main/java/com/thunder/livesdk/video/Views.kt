// Stand-in for the Thunder SDK's video views: frames that the SDK stand-in puts its render surfaces in.
package com.thunder.livesdk.video

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class ThunderPlayerView @JvmOverloads constructor(c: Context, a: AttributeSet? = null) : FrameLayout(c, a)

class ThunderPreviewView @JvmOverloads constructor(c: Context, a: AttributeSet? = null) : FrameLayout(c, a)
