// Stand-in for the app's view extension: a ViewGroup's children.
package com.yy.appbase.extension

import android.view.View
import android.view.ViewGroup

fun ViewGroup.getChildren(): List<View> = (0 until childCount).map { getChildAt(it) }
