// Stand-in for the Athena live SDK's audience watch types.
package tv.athena.live.api.wath

import tv.athena.live.api.wath.bean.LineStreamInfo

enum class AudienceCDNStatus { END }

enum class MediaProtocol { THUNDER_BOLOT, HTTP_FLV }

/** Holds the blocks an audience registers for line info of the rooms it listens to. */
class AudienceLineStreamInfoListener {
    var arrive: ((List<LineStreamInfo>) -> Unit)? = null
    var leave: ((List<LineStreamInfo>) -> Unit)? = null
    var recommend: ((List<LineStreamInfo>) -> Unit)? = null
    var cdnStatus: ((AudienceCDNStatus) -> Unit)? = null

    fun onAudienceLineStreamInfoArrive(block: (List<LineStreamInfo>) -> Unit) { arrive = block }

    fun onAudienceLineStreamLeave(block: (List<LineStreamInfo>) -> Unit) { leave = block }

    fun onRecommendLineStream(block: (List<LineStreamInfo>) -> Unit) { recommend = block }

    fun onAudienceCDNStatus(block: (AudienceCDNStatus) -> Unit) { cdnStatus = block }
}
