// Stand-in for the app's account holder: the signed-in uid, which the sign-in flow (absent here) sets.
package com.yy.appbase.account

object AccountUtil {
    @Volatile private var uid = 0L

    @JvmStatic fun getUid() = uid

    @JvmStatic fun setUid(value: Long) { uid = value }
}
