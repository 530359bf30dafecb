package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.yy.hiyo.voice.base.channelvoice.IRtcEnginer
import com.yy.hiyo.voice.base.channelvoice.IVoiceEngine

/** The engine behind IRtcEnginer; without an engine it creates no player. */
internal class RtcEnginerWrapper(private val engine: IVoiceEngine?) : IRtcEnginer {
    override fun createAudioFilePlayer() = engine?.createAudioFilePlayer()

    override fun destroyAudioFilePlayer(player: Any?) {
        engine?.destroyAudioFilePlayer(player)
    }
}
