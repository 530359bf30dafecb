/*
 * Turns publish quality reports into anchor lag callbacks. The two report versions never overlap:
 * V1 is handled unless publicFlag is set and VideoLiveConfig reports video, and V2 is handled only
 * in that case. V1 reports a coarse lag severity, and V2 reports a stutter flag, network quality
 * and a bitrate ratio.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.utils.ToastUtils
import tv.athena.live.api.broadcast.ILivePublishQualityListener
import tv.athena.live.api.broadcast.bean.LivePublishQuality
import tv.athena.live.api.broadcast.bean.LivePublishQualityV2

internal class PublishQualityForwarder(private val voiceSdk: VoiceSdk) : ILivePublishQualityListener {
    override fun notifyLivePublishQuality(livePublishQuality: LivePublishQuality) {
        MLog.info("AudientLiveWatcher", "notifyLivePublishQuality $livePublishQuality")
        // This is the exact opposite of the V2 guard, so each report reaches listeners through
        // only one path.
        if (voiceSdk.publicFlag && VideoLiveConfig.isVideo()) return
        // The stutter level is mapped to 0 through 5, and any unlisted value counts as 0.
        val level = when (livePublishQuality.catTonLeval) {
            LivePublishQuality.CatTonLeval.NONE -> 0
            LivePublishQuality.CatTonLeval.WEAK -> 1
            LivePublishQuality.CatTonLeval.NORMAL -> 2
            LivePublishQuality.CatTonLeval.MEDIUM -> 3
            LivePublishQuality.CatTonLeval.HIGH -> 4
            LivePublishQuality.CatTonLeval.DUMP -> 5
            else -> 0
        }
        // With no stutter there is no callback. Levels 4 and 5 (HIGH, DUMP) are reported as
        // severity 2 and levels 1 to 3 as severity 1, so MEDIUM gives 3 and then onAnchorLag(uid,
        // 1).
        if (level == 0) return
        voiceSdk.mLagCallbacks.forEach { cb ->
            cb.onAnchorLag(livePublishQuality.uid, if (level == 4 || level == 5) 2 else 1)
        }
    }

    override fun notifyLivePublishQualityV2(livePublishQuality: LivePublishQualityV2) {
        MLog.info(voiceSdk.tag, "notifyLivePublishQualityV2")
        if (!voiceSdk.publicFlag || !VideoLiveConfig.isVideo()) return
        // The ratio is the actual encoded bitrate over the configured one, so 600 over 1000 gives
        // 0.6. A negative result is clamped to 0.
        var rate = livePublishQuality.encodedBitrate.toFloat() / livePublishQuality.configBitRate.toFloat()
        if (rate < 0f) rate = 0f
        MLog.info(voiceSdk.tag, "机器卡顿: ${livePublishQuality.robotQuality.conclusion} reason:${livePublishQuality.robotQuality.reason} networkQuality:${livePublishQuality.networkQuality} 配置码率:${livePublishQuality.configBitRate} 实际码率:${livePublishQuality.encodedBitrate} rate:$rate")
        // The toast only appears in debuggable builds and repeats the logged figures.
        if (RuntimeContext.sIsDebuggable) {
            ToastUtils.showToast(
                RuntimeContext.sApplicationContext,
                "机器卡顿: ${livePublishQuality.robotQuality.conclusion} " +
                    "reason:${livePublishQuality.robotQuality.reason} networkQuality:${livePublishQuality.networkQuality} 配置码率:${livePublishQuality.configBitRate} 实际码率:${livePublishQuality.encodedBitrate} rate:$rate",
                0
            )
        }
        // The stutter flag is true only when the robot conclusion equals 1.
        val connectStutter = livePublishQuality.robotQuality.conclusion == 1
        voiceSdk.mLagCallbacks.forEach { it.onAnchorLagV2(connectStutter, livePublishQuality.networkQuality, rate) }
    }
}
