// Stand-in for the live-streaming RTC SDK (Thunder + Athena live) behind ILiveService: an in-process client per
// LiveServiceStandIn, with LiveMediaServer as the media servers they share. It keeps room, publish, subscribe,
// mute, effect and player state, and answers through the listeners registered with it, on the main thread.
package com.yy.hiyo.voice.base.mediav1.service

import android.os.Handler
import android.os.Looper
import com.thunder.livesdk.ThunderEventHandler
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.channel.IChannelService.EnterChannelResult
import tv.athena.live.api.wath.bean.LineStreamInfo
import tv.athena.live.basesdk.thunderblotwrapper.AbscThunderEventListener

interface ILiveService {
    val audioLiveService: AudioLiveService
    val videoLiveService: VideoLiveService?

    fun registerAbsThunderEventListener(l: AbscThunderEventListener)

    fun unRegisterAbsThunderEventListener(l: AbscThunderEventListener)

    fun joinRoom(
        uid: Long, uidStr: String, cid: String, businessInfo: String?, extraInfo: String?,
        token: ByteArray?, params: Map<String, String>?, callback: IDataCallback<EnterChannelResult>
    )

    fun leaveRoom(uid: Long, cid: String)

    fun updateToken(token: ByteArray)

    fun setMediaMode(enable: Boolean)

    fun setSceneId(sceneId: String?, timeoutSecond: Long)

    fun setMiddlewareInfo(info: String)

    /** Sends the data to the other users of the joined rooms, and with the stream to players that take it. */
    fun sendMediaExtraInfo(data: ByteArray)

    /** 0 sent, -1 no data, -2 not in a room. */
    fun sendUserAppMsgData(data: ByteArray?): Int
}

/** The media servers: which clients exist, the network they share, and the CDN lines that are broken. */
object LiveMediaServer {
    val clients = CopyOnWriteArrayList<LiveServiceStandIn>()
    private val brokenLines = ConcurrentHashMap.newKeySet<String>()

    /** Packet loss in percent on every client's network; 100 means nothing arrives. */
    @Volatile var networkLoss = 0
        private set

    fun setNetworkLoss(loss: Int) {
        networkLoss = loss.coerceIn(0, 100)
        clients.forEach { it.videoLiveService.onNetworkChanged(networkLoss) }
    }

    /** A broken line is announced as usual but fails when played. */
    fun setLineBroken(roomId: String, definition: String, broken: Boolean) {
        if (broken) brokenLines.add("$roomId/$definition") else brokenLines.remove("$roomId/$definition")
    }

    internal fun isBroken(line: LineStreamInfo) = "${line.streamRoomId}/${line.streamDefinition}" in brokenLines

    internal fun members(roomId: String) = clients.filter { roomId in it.rooms }

    internal fun lines(roomId: String) = clients.flatMap { it.videoLiveService.linesIn(roomId) }

    internal fun linesChanged(roomId: String, before: List<LineStreamInfo>) {
        val now = lines(roomId)
        clients.forEach { it.videoLiveService.onLinesChanged(roomId, before, now) }
    }
}

class LiveServiceStandIn : ILiveService {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<AbscThunderEventListener>()
    val rooms: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var uid = ""
        private set
    @Volatile var token: ByteArray? = null
        private set
    @Volatile var mediaMode = false
        private set
    @Volatile var sceneId: String? = null
        private set
    @Volatile var middlewareInfo: String? = null
        private set
    override val audioLiveService = AudioLiveService(this)
    override val videoLiveService = VideoLiveService(this)

    init {
        LiveMediaServer.clients.add(this)
    }

    internal fun post(block: () -> Unit) { main.post(block) }

    internal fun fire(event: AbscThunderEventListener.() -> Unit) = post { listeners.forEach(event) }

    override fun registerAbsThunderEventListener(l: AbscThunderEventListener) { listeners.addIfAbsent(l) }

    override fun unRegisterAbsThunderEventListener(l: AbscThunderEventListener) { listeners.remove(l) }

    /** Refuses an empty room id (-1) and a room already joined (-2); a client may be in several rooms. */
    override fun joinRoom(
        uid: Long, uidStr: String, cid: String, businessInfo: String?, extraInfo: String?,
        token: ByteArray?, params: Map<String, String>?, callback: IDataCallback<EnterChannelResult>
    ) {
        val error = if (cid.isBlank()) -1 else if (cid in rooms) -2 else 0
        if (error != 0) return post { callback.onDataNotAvailable(error, if (error == -1) "empty room id" else "already in $cid") }
        this.uid = uidStr
        this.token = token
        rooms.add(cid)
        post { callback.onDataLoaded(EnterChannelResult(cid, uidStr)) }
        fire { onJoinRoomSuccess(cid, uidStr, 0) }
    }

    override fun leaveRoom(uid: Long, cid: String) {
        if (cid == videoLiveService.publishRoom) videoLiveService.stopPublish()
        if (rooms.remove(cid)) fire { onLeaveRoom(ThunderEventHandler.RoomStats(cid)) }
    }

    override fun updateToken(token: ByteArray) { if (rooms.isNotEmpty()) this.token = token }

    override fun setMediaMode(enable: Boolean) { mediaMode = enable }

    override fun setSceneId(sceneId: String?, timeoutSecond: Long) { this.sceneId = sceneId }

    override fun setMiddlewareInfo(info: String) { middlewareInfo = info }

    override fun sendMediaExtraInfo(data: ByteArray) {
        others().forEach { c -> c.fire { onRecvMediaExtraInfo(uid, ByteBuffer.wrap(data), data.size) } }
        LiveMediaServer.clients.forEach { it.videoLiveService.onExtraInfo(uid, data) }
    }

    override fun sendUserAppMsgData(data: ByteArray?) = if (data == null || data.isEmpty()) -1 else if (rooms.isEmpty()) -2 else 0

    /** The other clients in this client's rooms. */
    internal fun others() = rooms.flatMap { LiveMediaServer.members(it) }.distinct() - this
}
