// Stand-in for the voice base API's media v1 beans: streams, watch state, player config, game voice room.
package com.yy.hiyo.voice.base.mediav1.bean

import android.view.ViewGroup
import com.yy.appbase.callback.ICommonCallback
import tv.athena.live.api.wath.bean.LineStreamInfo

open class StreamInfo(val uid: String)

/** A CDN stream is valid when it carries a line to play; its rate is that line's definition as a number. */
class CdnStreamInfo(uid: String, val lineInfo: Any?) : StreamInfo(uid) {
    fun isValid() = lineInfo is LineStreamInfo

    fun rate() = (lineInfo as? LineStreamInfo)?.streamDefinition?.toIntOrNull() ?: 0
}

enum class From(val source: Int) { NORMAL(0), CHANGE_CODE_RATE(1), EXT_LIST_PREVIEW(2), EXT_PREVIEW(3) }

enum class State { LOADING, PLAYING, END }

class StateContainer(val from: From) {
    var watchingView: ViewGroup? = null
    var watchingStream: StreamInfo? = null
    var state = State.END
    var width = 0
    var height = 0
}

class PlayerConfig {
    @Volatile private var cdnHasPlayFail = false

    fun setCdnHasPlayFail(fail: Boolean) { cdnHasPlayFail = fail }

    fun cdnHasPlayFail() = cdnHasPlayFail
}

class PlayerState {
    private val config = PlayerConfig()

    fun config() = config
}

class JoinRoomData(val cid: String, val token: ByteArray?)

class MediaRoomData(val cid: String)

interface IGameVoiceRoomHandler {
    fun destroyGame(reason: Int)

    fun tempJoinRoom(data: JoinRoomData, callback: ICommonCallback<JoinRoomData>?)

    fun tempLeaveRoom(cid: String, callback: ICommonCallback<String>?)

    fun startPublishVoice(cid: String)

    fun stopPublishVoice(cid: String)

    fun subscribeLiveRoom(cid: String, uids: List<Long>)

    fun unSubscribeLiveRoom(cid: String, uids: List<Long>)

    fun unSubscribeLiveRooms(mSubScribeRoomIds: HashSet<String>)
}
