/*
 * Bridges audio file player creation and teardown to the live service's audio service; both calls
 * do nothing when either service is absent.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.thunder.livesdk.ThunderAudioFilePlayer
import com.yy.hiyo.voice.base.channelvoice.IVoiceEngine

internal class AudioFilePlayerBridge(private val voiceSdk: VoiceSdk) : IVoiceEngine {
    override fun createAudioFilePlayer(): ThunderAudioFilePlayer? =
        voiceSdk.mLiveService?.audioLiveService?.createAudioFilePlayer()

    override fun destroyAudioFilePlayer(player: Any?) {
        // Players of any other type are ignored rather than passed on.
        if (player is ThunderAudioFilePlayer) {
            voiceSdk.mLiveService?.audioLiveService?.destroyAudioFilePlayer(player)
        }
    }
}
