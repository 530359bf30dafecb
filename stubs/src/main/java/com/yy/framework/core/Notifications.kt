// Stand-in for the app framework's notification center: a real observer list per notification id.
package com.yy.framework.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Notification private constructor(@JvmField val id: Int) {
    companion object {
        @JvmStatic fun obtain(id: Int) = Notification(id)
    }
}

fun interface INotify {
    fun notify(notification: Notification)
}

class NotificationCenter {
    private val observers = ConcurrentHashMap<Int, CopyOnWriteArrayList<INotify>>()

    fun registerObserver(id: Int, observer: INotify) { observers.getOrPut(id) { CopyOnWriteArrayList() }.addIfAbsent(observer) }

    fun notify(notification: Notification) { observers[notification.id]?.forEach { it.notify(notification) } }

    companion object {
        private val global = NotificationCenter()
        @JvmStatic fun getGlobalInstance() = global
    }
}
