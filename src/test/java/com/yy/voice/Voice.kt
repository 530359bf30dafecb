package com.yy.voice

import android.os.Looper
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.IKtvVideoService
import com.yy.hiyo.voice.base.channelvoice.IVoiceService
import com.yy.hiyo.voice.base.mediav1.service.LiveMediaServer
import com.yy.hiyo.voice.base.mediav1.service.LiveServiceStandIn
import com.yy.voice.yyvoicemanager.VoiceExecutor
import com.yy.voice.yyvoicemanager.yyvoicesdk.VoiceServiceStarter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.channel.IChannelService.EnterChannelResult

/** Test support: the module started as the app starts it, and waiting for its voice thread and main looper. */
object Voice {
    fun start(): IVoiceService {
        VoiceServiceStarter.start(RuntimeEnvironment.getApplication())
        return ServiceManagerProxy.getService(IVoiceService::class.java)
    }

    fun ktv(): IKtvVideoService = ServiceManagerProxy.getService(IKtvVideoService::class.java)

    /** Runs what is queued on the voice thread and the main looper, back and forth, until both are idle. */
    fun settle(idleMs: Long = 0) {
        repeat(4) {
            val latch = CountDownLatch(1)
            VoiceExecutor.post { latch.countDown() }
            latch.await(5, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
        if (idleMs > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(idleMs))
            settle()
        }
    }

    /** The SDK client of the user uid (the last one created). */
    fun client(uid: Long) = LiveMediaServer.clients.last { it.uid == "$uid" }

    /** Another user of the SDK, in rooms of their own. */
    fun user(uid: Long, vararg rooms: String) = LiveServiceStandIn().also { c ->
        rooms.forEach { c.joinRoom(uid, "$uid", it, null, null, null, null, NoData) }
        settle()
    }

    /** Another user publishing video in room at rate. */
    fun anchor(uid: Long, room: String, rate: Int = 1000) = user(uid, room).also {
        it.videoLiveService.startPublish(room, rate)
        settle()
    }

    object NoData : IDataCallback<EnterChannelResult> {
        override fun onDataLoaded(res: EnterChannelResult) = Unit

        override fun onDataNotAvailable(errorCode: Int, desc: String) = Unit
    }

    /** Starts the module and joins channel as uid. */
    fun joined(channel: String, uid: Long, callBack: VoiceCallBack = object : VoiceCallBack {}): IVoiceService =
        start().also {
            it.joinNonMultiRoom(channel, uid, callBack)
            settle()
        }
}
