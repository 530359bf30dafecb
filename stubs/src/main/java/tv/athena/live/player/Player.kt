// Stand-in for the Athena live SDK's media player handle and its event handler (every event has an empty default).
package tv.athena.live.player

import java.nio.ByteBuffer
import tv.athena.live.player.bean.ATHLiveMixVideoInfo
import tv.athena.live.player.bean.ATHMixLayoutVideoInfo
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

interface IAthLiveMediaPlayer {
    fun enableMediaExtraInfoCallBack(enable: Boolean)
}

abstract class AbsMediaPlayerEventHandler {
    open fun onATHRecMixVideoInfo(player: IAthLiveMediaPlayer?, width: Int, height: Int, fps: Int, list: ArrayList<ATHMixLayoutVideoInfo>) {}

    open fun onRecvMediaExtraInfo(player: IAthLiveMediaPlayer?, uid: String?, data: ByteBuffer?, len: Int) {}

    open fun onATHRecMixFrameContentType(player: IAthLiveMediaPlayer?, width: Int, height: Int, fps: Int, list: ArrayList<ATHLiveMixVideoInfo>) {}

    open fun onVideoSizeChanged(player: IAthLiveMediaPlayer?, width: Int, height: Int) {}

    open fun onVideoPlay(player: IAthLiveMediaPlayer?, width: Int, height: Int, elapsed: Int) {}

    open fun onPlayerError(player: IAthLiveMediaPlayer?, errorCode: Int, type: Int) {}

    open fun onPlayStatus(player: IAthLiveMediaPlayer?, status: Int, reason: Int) {}

    open fun onAudioPlayData(player: IAthLiveMediaPlayer?, data: ByteArray?, cpt: Long, pts: Long, duration: Long) {}

    open fun onPlayVolumeIndication(player: IAthLiveMediaPlayer?, infos: ArrayList<out ProxyAudioVolumeInfo>?, n: Int) {}

    open fun onAudioPlaySpectrumData(player: IAthLiveMediaPlayer?, data: ByteArray?) {}

    open fun onAudioRenderPcmData(player: IAthLiveMediaPlayer?, pcm: ByteArray?, size: Int, duration: Long, sampleRate: Int, channel: Int) {}
}
