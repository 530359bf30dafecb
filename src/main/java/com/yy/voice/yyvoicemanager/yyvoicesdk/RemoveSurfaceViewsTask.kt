/*
 * Removes each direct child of a ThunderPlayerView whose class simple name is SurfaceView. The
 * children are gathered into a list first, so the child walk is not changed mid-iteration. For any
 * other view nothing is removed and the logged count is zero.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.view.SurfaceView
import android.view.View
import com.thunder.livesdk.video.ThunderPlayerView
import com.yy.appbase.extension.getChildren
import com.yy.base.logger.MLog

/**
 * 移除 ThunderPlayerView 中的 SurfaceView 子控件
 */
internal class RemoveSurfaceViewsTask(val view: View) : () -> Unit {
    override fun invoke() {
        val list = mutableListOf<View>()
        if (view is ThunderPlayerView) {
            // 直接查找 ThunderPlayerView 是否有 SurfaceView 的 Child
            view.getChildren().forEach {
                if (it.javaClass.simpleName == SurfaceView::class.java.simpleName) {
                    list.add(it)
                }
            }
            list.forEach {
                view.removeView(it)
            }
        }
        MLog.info("AudientLiveWatcher", "checkRemoveSv v:$view, count:${list.size}")
        list.clear()
    }
}
