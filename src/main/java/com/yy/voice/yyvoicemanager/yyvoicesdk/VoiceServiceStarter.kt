package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.content.Context
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.base.env.RuntimeContext
import com.yy.hiyo.voice.base.channelvoice.IKtvVideoService
import com.yy.hiyo.voice.base.channelvoice.IVoiceService

/** The module's start: creates the voice service and registers it for IVoiceService and IKtvVideoService. */
object VoiceServiceStarter {
    @JvmStatic
    fun start(context: Context) {
        RuntimeContext.sApplicationContext = context.applicationContext
        val service = YYVoiceService()
        service.init(context)
        ServiceManagerProxy.setService(IVoiceService::class.java, service)
        ServiceManagerProxy.setService(IKtvVideoService::class.java, service)
    }
}
