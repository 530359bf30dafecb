// Stand-in for the app's A/B test definitions: no test group is assigned here.
package com.yy.appbase.abtest.newab

object NewABDefine {
    @JvmField val VIDEO_WATCH_SOURCE = ABTest("video_watch_source")

    class ABTest(val key: String) {
        @Volatile var test: String? = null
    }
}
