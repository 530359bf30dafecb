// Stand-in for the app's account holder. There is no sign-in here, so no user is signed in: uid 0.
package com.yy.appbase.account

object AccountUtil {
    @JvmStatic fun getUid() = 0L
}
