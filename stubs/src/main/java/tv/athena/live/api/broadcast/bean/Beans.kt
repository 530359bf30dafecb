// Stand-in for the Athena live SDK's publish quality reports.
package tv.athena.live.api.broadcast.bean

class LivePublishQuality(val uid: String, val catTonLeval: CatTonLeval) {
    enum class CatTonLeval { NONE, WEAK, NORMAL, MEDIUM, HIGH, DUMP }
}

class RobotQuality(val conclusion: Int, val reason: String)

class LivePublishQualityV2(val encodedBitrate: Int, val configBitRate: Int, val robotQuality: RobotQuality, val networkQuality: Int)
