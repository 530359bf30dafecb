// Stand-in for the RTC SDK's video service (part of the SDK stand-in in ILiveService.kt): camera preview, publishing
// with the lines it announces, remote video, effects, publish quality, and the audience's line info and players.
package com.yy.hiyo.voice.base.mediav1.service

import android.os.SystemClock
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.thunder.livesdk.ThunderVideoEncoderConfiguration
import com.yy.hiyo.voice.base.mediav1.bean.PlayerConfig
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.broadcast.ILivePublishQualityListener
import tv.athena.live.api.broadcast.bean.LivePublishQuality
import tv.athena.live.api.broadcast.bean.LivePublishQualityV2
import tv.athena.live.api.broadcast.bean.RobotQuality
import tv.athena.live.api.wath.AudienceCDNStatus
import tv.athena.live.api.wath.AudienceLineStreamInfoListener
import tv.athena.live.api.wath.MediaProtocol
import tv.athena.live.api.wath.bean.LineStreamInfo
import tv.athena.live.player.AbsMediaPlayerEventHandler
import tv.athena.live.player.IAthLiveMediaPlayer
import tv.athena.live.player.bean.ProxyAudioVolumeInfo

class VideoLiveService internal constructor(private val client: LiveServiceStandIn) {
    @Volatile var previewView: View? = null
        private set
    @Volatile var frontCamera = true
        private set
    @Volatile var mirrorMode = 0
        private set
    @Volatile var qualityLevel = 0
        private set
    @Volatile var encoderConfig: ThunderVideoEncoderConfiguration? = null
        private set
    @Volatile var publishRoom: String? = null
        private set
    @Volatile var publishCodeRate = 0
        private set
    @Volatile var paused = false
        private set
    /** Whether a published stream is also pushed to CDN lines. */
    @Volatile var cdnPush = true
        private set
    @Volatile var videoEffect: Any? = null
        private set
    @Volatile var mask: String? = null
        private set
    @Volatile var arGift: String? = null
        private set
    @Volatile var allRemoteVideoStopped = false
        private set
    /** Containers of the remote videos played, by "roomId/uid". */
    val remoteVideos = ConcurrentHashMap<String, ViewGroup>()
    val prefetched = ConcurrentHashMap<String, List<LineStreamInfo>>()
    @Volatile var watchFirstIdle = false
        private set
    val broadcastRooms: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val players = ConcurrentHashMap<ViewGroup, Player>()
    private val qualityListeners = CopyOnWriteArrayList<ILivePublishQualityListener>()
    @Volatile private var lineListener: AudienceLineStreamInfoListener? = null

    val streamName get() = publishRoom?.let { "${it}_${client.uid}" }

    /** Puts the camera surface in view at once, and fires onStartPreview once it shows. */
    fun startPreview(view: View, useFront: Boolean) {
        previewView = view
        frontCamera = useFront
        putSurface(view)
        client.fire { onStartPreview() }
    }

    fun stopPreview() { previewView = null }

    fun setVideoEncoderConfig(config: ThunderVideoEncoderConfiguration) { encoderConfig = config }

    fun setMirrorMode(mode: Int) { mirrorMode = mode }

    fun switchFrontCamera(useFront: Boolean) { frontCamera = useFront }

    fun setQualityLevel(level: Int) { qualityLevel = level }

    /**
     * Publishes into a joined room: a source line, and with CDN push CDN lines of codeRate and half of it.
     * False when the room isn't joined.
     */
    fun startPublish(roomId: String, codeRate: Int): Boolean {
        if (roomId !in client.rooms) return false
        stopPublish()
        changeLines(roomId) {
            publishRoom = roomId
            publishCodeRate = codeRate
            paused = false
        }
        val name = streamName
        client.others().forEach { it.fire { onRemoteVideoPublish(client.uid, name, codeRate) } }
        onNetworkChanged(LiveMediaServer.networkLoss)
        return true
    }

    fun stopPublish() {
        val room = publishRoom ?: return
        changeLines(room) { publishRoom = null }
        LiveMediaServer.members(room).minus(client).forEach { it.fire { onRemoteVideoPublish(client.uid, null, 0) } }
    }

    fun pausePublish() { paused = true }

    fun resumePublish() { paused = false }

    /** Turns CDN push off or on again. */
    fun switchBroadcast() { publishRoom?.let { changeLines(it) { cdnPush = !cdnPush } } }

    /** Turns CDN push back on when streamName is the stream published here. */
    fun checkPushCdn(streamName: String?) {
        val room = publishRoom ?: return
        if (streamName == this.streamName && !cdnPush) changeLines(room) { cdnPush = true }
    }

    private fun changeLines(roomId: String, change: () -> Unit) {
        val before = LiveMediaServer.lines(roomId)
        change()
        LiveMediaServer.linesChanged(roomId, before)
    }

    internal fun linesIn(roomId: String): List<LineStreamInfo> {
        if (publishRoom != roomId) return emptyList()
        val uids = listOf(client.uid.toLongOrNull() ?: 0L)
        val rates = if (cdnPush) listOf(publishCodeRate, publishCodeRate / 2).filter { it > 0 }.distinct() else emptyList()
        return listOf(LineStreamInfo(roomId, uids, "$publishCodeRate", MediaProtocol.THUNDER_BOLOT)) +
            rates.map { LineStreamInfo(roomId, uids, "$it", MediaProtocol.HTTP_FLV) }
    }

    fun setVideoEffect(effect: Any?) { videoEffect = effect }

    /** A mask or AR gift is a resource file; a missing file is refused. Null takes the mask off. */
    fun setMask(path: String?): Boolean {
        if (path != null && !File(path).isFile) return false
        mask = path
        return true
    }

    fun playArGift(path: String, done: (Boolean) -> Unit) {
        val ok = File(path).isFile
        if (ok) arGift = path
        client.post { done(ok) }
    }

    /** Plays the video a user publishes in a room (any room) in container; false when the user doesn't publish there. */
    fun startRemoteVideo(roomId: String, uid: String, container: ViewGroup): Boolean {
        if (LiveMediaServer.clients.none { it.uid == uid && it.videoLiveService.publishRoom == roomId }) return false
        remoteVideos["$roomId/$uid"] = container
        addSurface(container)
        return true
    }

    fun stopRemoteVideo(roomId: String, uid: String) { remoteVideos.remove("$roomId/$uid") }

    /** Whether the user's video is played here and still published. */
    fun isRemoteVideoPlaying(roomId: String, uid: String) = remoteVideos.containsKey("$roomId/$uid") &&
        LiveMediaServer.clients.any { it.uid == uid && it.videoLiveService.publishRoom == roomId }

    fun stopAllRemoteVideoStreams(stop: Boolean) { allRemoteVideoStopped = stop }

    fun registerPublishQualityListener(l: ILivePublishQualityListener) { qualityListeners.addIfAbsent(l) }

    fun setLineStreamInfoListener(l: AudienceLineStreamInfoListener) { lineListener = l }

    /** Line info of roomId is sent here from now on, starting with the lines it has (if any). Fails for no room. */
    fun registerBroadcastByStreamRoomId(roomId: String?, info: String, callback: IDataCallback<Int>) = client.post {
        if (roomId.isNullOrBlank()) return@post callback.onDataNotAvailable(-1, "no room id")
        broadcastRooms.add(roomId)
        callback.onDataLoaded(0)
        LiveMediaServer.lines(roomId).takeIf { it.isNotEmpty() }?.let { lineListener?.recommend?.invoke(it) }
    }

    fun unRegisterBroadcastByStreamRoomId(roomId: String?, callback: IDataCallback<Int>) = client.post {
        broadcastRooms.remove(roomId)
        callback.onDataLoaded(0)
    }

    fun prefetchStreamInfo(uid: Long, roomIds: List<String>) {
        roomIds.forEach { room -> prefetched[room] = LiveMediaServer.lines(room).filter { uid in it.joinUids.orEmpty() } }
    }

    fun setWatchFirstIdle(firstIdle: Boolean) { watchFirstIdle = firstIdle }

    /**
     * Plays a line in container: status 3 and the first frame, or an error for a line that is gone or broken; with the
     * network down nothing arrives. The render surface stays in the container after the player stops.
     */
    fun startPlayLine(
        container: ViewGroup, channelId: String, info: LineStreamInfo, playVideo: Boolean,
        handler: AbsMediaPlayerEventHandler, source: Int, config: PlayerConfig?
    ) {
        val player = Player(info, handler)
        players[container] = player
        client.post {
            if (players[container] !== player) return@post
            addSurface(container)
            val publisher = LiveMediaServer.clients.firstOrNull { info in it.videoLiveService.linesIn(info.streamRoomId ?: channelId) }
            if (publisher == null || LiveMediaServer.isBroken(info)) return@post handler.onPlayerError(player, -1, 0)
            if (LiveMediaServer.networkLoss >= 100) return@post
            val scale = (info.streamDefinition?.toIntOrNull() ?: 0).toFloat() / publisher.videoLiveService.publishCodeRate.coerceAtLeast(1)
            handler.onPlayStatus(player, STATUS_PLAYING, 0)
            handler.onVideoPlay(player, (720 * scale).toInt(), (1280 * scale).toInt(), 0)
            player.stats(LiveMediaServer.networkLoss)
        }
    }

    fun stopPlayLine(container: ViewGroup, source: Int) { players.remove(container) }

    fun isPlaying(container: ViewGroup) = players.containsKey(container)

    /** Players of uid's lines that turned extra info on get it with the stream. */
    internal fun onExtraInfo(uid: String, data: ByteArray) = playersOf(uid)
        .filter { it.extraInfo }
        .forEach { p -> client.post { p.handler.onRecvMediaExtraInfo(p, uid, ByteBuffer.wrap(data), data.size) } }

    /** Players of uid's lines play the audio uid captures: volume, audio data, and render PCM and spectrum where on. */
    internal fun onPublisherAudio(uid: String, pcm: ByteArray, volume: Int, sampleRate: Int, channel: Int) {
        val audio = client.audioLiveService
        val ms = pcm.size / 2L / channel * 1000 / sampleRate
        playersOf(uid).forEach { p ->
            client.post {
                val now = SystemClock.uptimeMillis()
                p.handler.onPlayVolumeIndication(p, arrayListOf(ProxyAudioVolumeInfo(uid, volume)), volume)
                p.handler.onAudioPlayData(p, pcm, now, now, ms)
                audio.renderPcm?.let { (rate, ch) -> p.handler.onAudioRenderPcmData(p, pcm, pcm.size, ms, rate, ch) }
                if (audio.playSpectrum) p.handler.onAudioPlaySpectrumData(p, spectrum(pcm, channel))
            }
        }
    }

    private fun playersOf(uid: String) = players.values.filter { it.line.joinUids?.firstOrNull()?.toString() == uid }

    internal fun onLinesChanged(roomId: String, before: List<LineStreamInfo>, now: List<LineStreamInfo>) {
        if (roomId !in broadcastRooms && players.values.none { it.line.streamRoomId == roomId }) return
        client.post {
            val l = lineListener
            if (roomId in broadcastRooms && l != null) {
                if (before.any(::isCdn) && now.none(::isCdn)) l.cdnStatus?.invoke(AudienceCDNStatus.END)
                (now - before.toSet()).takeIf { it.isNotEmpty() }?.let { l.arrive?.invoke(it) }
                (before - now.toSet()).takeIf { it.isNotEmpty() }?.let { l.leave?.invoke(it) }
                l.recommend?.invoke(now)
            }
            players.values.filter { it.line.streamRoomId == roomId && it.line !in now }.forEach { it.handler.onPlayStatus(it, STATUS_IDLE, 0) }
        }
    }

    private fun isCdn(line: LineStreamInfo) = line.mediaProtocol != MediaProtocol.THUNDER_BOLOT

    /** Publishers get quality reports and local stats; watchers get lag and remote stats; everyone in a room gets quality. */
    internal fun onNetworkChanged(loss: Int) {
        val fps = 15 * (100 - loss) / 100
        val quality = loss / 20
        if (publishRoom != null) {
            val sent = publishCodeRate * (100 - loss) / 100
            val level = LivePublishQuality.CatTonLeval.values()[listOf(0, 10, 20, 40, 70).count { loss > it }]
            val q1 = LivePublishQuality(client.uid, level)
            val q2 = LivePublishQualityV2(sent, publishCodeRate, RobotQuality(if (loss >= 30) 1 else 0, "loss $loss%"), quality)
            client.post { qualityListeners.forEach { it.notifyLivePublishQuality(q1); it.notifyLivePublishQualityV2(q2) } }
            client.fire { onLocalVideoStats(sent, fps) }
        }
        if (players.isNotEmpty() && loss > 0) client.fire { onAudienceLag(if (loss < 30) 0 else if (loss < 70) 1 else 2) }
        players.values.forEach { it.stats(loss) }
        if (client.rooms.isNotEmpty()) client.fire { onNetworkQuality(client.uid, quality, quality) }
    }

    private fun addSurface(view: View) = client.post { putSurface(view) }

    private fun putSurface(view: View) {
        if (view is ViewGroup && (0 until view.childCount).none { view.getChildAt(it) is SurfaceView }) view.addView(SurfaceView(view.context))
    }

    private inner class Player(val line: LineStreamInfo, val handler: AbsMediaPlayerEventHandler) : IAthLiveMediaPlayer {
        @Volatile var extraInfo = false

        override fun enableMediaExtraInfoCallBack(enable: Boolean) { extraInfo = enable }

        fun stats(loss: Int) {
            val rate = (line.streamDefinition?.toIntOrNull() ?: 0) * (100 - loss) / 100
            val uid = line.joinUids?.firstOrNull()?.toString() ?: ""
            client.fire { onRemoteVideoStats(uid, rate, 15 * (100 - loss) / 100) }
        }
    }

    companion object {
        const val STATUS_IDLE = 1
        const val STATUS_PLAYING = 3
    }
}
