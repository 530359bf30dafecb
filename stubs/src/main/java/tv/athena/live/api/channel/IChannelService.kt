// Stand-in for the Athena live SDK's channel service result.
package tv.athena.live.api.channel

interface IChannelService {
    class EnterChannelResult(val roomId: String, val uid: String)
}
