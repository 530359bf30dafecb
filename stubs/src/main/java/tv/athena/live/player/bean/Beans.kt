// Stand-in for the Athena live SDK's player beans.
package tv.athena.live.player.bean

class ATHLiveMixVideoInfo

class ATHMixLayoutVideoInfo

class ProxyAudioVolumeInfo(val uid: String, val volume: Int)
