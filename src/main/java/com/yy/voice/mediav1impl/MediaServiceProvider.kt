package com.yy.voice.mediav1impl

import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.hiyo.voice.base.mediav1.service.LiveServiceStandIn

object MediaServiceProvider {
    /** A new client of the RTC SDK's live service. */
    fun create(): ILiveService = LiveServiceStandIn()
}
