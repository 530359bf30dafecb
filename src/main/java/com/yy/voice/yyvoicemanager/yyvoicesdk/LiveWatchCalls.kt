package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.view.ViewGroup
import com.yy.hiyo.voice.base.mediav1.bean.From
import com.yy.hiyo.voice.base.mediav1.bean.PlayerConfig
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.mediav1impl.watcher.WatchConfig
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.wath.AudienceLineStreamInfoListener
import tv.athena.live.api.wath.bean.LineStreamInfo
import tv.athena.live.player.AbsMediaPlayerEventHandler

/**
 * The watch calls a watcher makes on a live service; with no service they do nothing (registration fails).
 */
class LiveWatchCalls {
    companion object {
        /** Sets the listener that line info of the registered rooms reaches. */
        fun setLineInfoListener(service: ILiveService?, block: (AudienceLineStreamInfoListener) -> Unit) {
            service?.videoLiveService?.setLineStreamInfoListener(AudienceLineStreamInfoListener().also(block))
        }

        /** Plays a line in container. */
        fun startPlayLine(
            service: ILiveService?, container: ViewGroup, channelId: String, info: LineStreamInfo, playVideo: Boolean,
            handler: AbsMediaPlayerEventHandler, source: Int = From.NORMAL.source, config: PlayerConfig? = null
        ) {
            service?.videoLiveService?.startPlayLine(container, channelId, info, playVideo, handler, source, config)
        }

        /** Stops what plays in container. */
        fun stopPlayLine(service: ILiveService?, container: ViewGroup, from: From = From.NORMAL) {
            service?.videoLiveService?.stopPlayLine(container, from.source)
        }

        /** Registers for the line info of channelId. */
        fun registerBroadcast(service: ILiveService?, channelId: String?, roomInfo: String, callback: IDataCallback<Int>) {
            val video = service?.videoLiveService ?: return callback.onDataNotAvailable(-1, "no live service")
            video.registerBroadcastByStreamRoomId(channelId, roomInfo, callback)
        }

        fun unregisterBroadcast(service: ILiveService?, channelId: String?, callback: IDataCallback<Int>) {
            service?.videoLiveService?.unRegisterBroadcastByStreamRoomId(channelId, callback)
        }

        /** Applies a watch config before watching. */
        fun applyConfig(service: ILiveService?, config: WatchConfig?) {
            service?.videoLiveService?.setWatchFirstIdle(config?.isFirstIdle() == true)
        }
    }
}
