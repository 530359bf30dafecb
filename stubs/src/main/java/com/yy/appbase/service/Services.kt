// Stand-in for the app's service registry and the app services this module asks it for:
// IUserInfoService (an in-memory user table) and IVideoPlayService (reports its init complete).
package com.yy.appbase.service

import com.yy.appbase.data.UserInfoBean
import com.yy.appbase.service.callback.OnProfileListCallback
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.hiyo.videorecord.IVideoPlayService
import com.yy.hiyo.videorecord.VideoSdkSoInitCallback
import java.util.concurrent.ConcurrentHashMap

interface IUserInfoService {
    fun getUserInfo(uid: Long, callback: OnProfileListCallback)
}

/** Answers on the main thread from the users put in it; an unknown uid gets onResponseError. */
class LocalUserInfoService : IUserInfoService {
    private val users = ConcurrentHashMap<Long, UserInfoBean>()

    fun put(user: UserInfoBean) { users[user.uid] = user }

    override fun getUserInfo(uid: Long, callback: OnProfileListCallback) {
        YYTaskExecutor.postToMainThread(Runnable {
            val user = users[uid]
            if (user != null) callback.onUISuccess(listOf(user)) else callback.onResponseError(404, "no user $uid", null)
        })
    }
}

object ServiceManagerProxy {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    init {
        services[IUserInfoService::class.java] = LocalUserInfoService()
        services[IVideoPlayService::class.java] = object : IVideoPlayService {
            override fun initVideoPlaySdk(cb: VideoSdkSoInitCallback) = cb.initComplete(true)
        }
    }

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> getService(cls: Class<T>): T = services[cls] as T

    @JvmStatic fun <T : Any> setService(cls: Class<T>, service: T) { services[cls] = service }
}
