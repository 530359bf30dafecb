// Stand-in for the channel module's seat status rules: bit 1 = mic forbidden by the room, bit 2 = mic closed by the user.
package com.yy.hiyo.channel.base

object SeatStatusUtils {
    private const val MIC_FORBIDDEN = 1
    private const val MIC_CLOSE = 2

    @JvmStatic fun isMicForbidden(status: Int) = status > 0 && status and MIC_FORBIDDEN != 0

    @JvmStatic fun isMicClose(status: Int) = status > 0 && status and MIC_CLOSE != 0
}
