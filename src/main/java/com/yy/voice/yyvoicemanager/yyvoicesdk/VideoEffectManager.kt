/*
 * Keeps the live service and effect config given by init in volatile fields and checks for the
 * config before every effect call. useMask and playArGift report -2 when the video service refuses
 * the mask or the gift.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.yy.appbase.callback.ICommonCallback
import com.yy.hiyo.voice.base.bean.MaskInfo
import com.yy.hiyo.voice.base.bean.VideoEffect
import com.yy.hiyo.voice.base.bean.VideoEffectConfig
import com.yy.hiyo.voice.base.mediav1.service.ILiveService

/**
 * Applies video effects, masks and AR gifts to the live video once an effect config is set; without one they are
 * refused (-1 for the callbacks).
 */
object VideoEffectManager {
    @Volatile private var service: ILiveService? = null
    @Volatile private var config: VideoEffectConfig? = null

    fun init(service: ILiveService?, config: VideoEffectConfig) {
        this.service = service
        this.config = config
    }

    fun deInit() {
        service?.videoLiveService?.let {
            it.setVideoEffect(null)
            it.setMask(null)
        }
        // Only the config is dropped and the service reference stays, so later effect calls are
        // refused until init runs again.
        config = null
    }

    fun setVideoEffect(effect: VideoEffect) {
        if (config != null) service?.videoLiveService?.setVideoEffect(effect)
    }

    fun useMask(mask: MaskInfo?, callback: ICommonCallback<Boolean>?) {
        val video = service?.videoLiveService
        // Returning the callback's result, or Unit when there is no callback, lets the early exit
        // fit the Unit return type.
        if (config == null || video == null) return callback?.onFail(-1, "video effect not initialised") ?: Unit
        if (video.setMask(mask?.path)) callback?.onSuccess(true) else callback?.onFail(-2, "no mask ${mask?.path}")
    }

    fun playArGift(path: String, callback: ICommonCallback<String>?) {
        val video = service?.videoLiveService
        if (config == null || video == null) return callback?.onFail(-1, "video effect not initialised") ?: Unit
        // The result arrives through the service's lambda, so the callback may be called after
        // playArGift has returned.
        video.playArGift(path) { ok -> if (ok) callback?.onSuccess(path) else callback?.onFail(-2, "no gift $path") }
    }
}
