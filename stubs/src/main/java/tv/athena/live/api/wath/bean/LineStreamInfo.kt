// Stand-in for the Athena live SDK's line stream info.
package tv.athena.live.api.wath.bean

import tv.athena.live.api.wath.MediaProtocol

data class LineStreamInfo(
    val streamRoomId: String?,
    val joinUids: List<Long>?,
    val streamDefinition: String?,
    val mediaProtocol: MediaProtocol
)
