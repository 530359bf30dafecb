// Stand-in for the app's user profile bean; birthday is "yyyy-MM-dd".
package com.yy.appbase.data

class UserInfoBean(
    val uid: Long,
    val nick: String?,
    val avatar: String,
    val birthday: String,
    val lastLoginLocation: String?
)
