/*
 * Posts the TRY_JOIN_MEDIA_CHANNEL notification on the global notification center each time it
 * runs.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.yy.appbase.notify.NotificationIdDef
import com.yy.framework.core.Notification
import com.yy.framework.core.NotificationCenter

internal object TryJoinMediaTask : Runnable {
    override fun run() {
        NotificationCenter.getGlobalInstance()
            .notify(Notification.obtain(NotificationIdDef.TRY_JOIN_MEDIA_CHANNEL))
    }
}
