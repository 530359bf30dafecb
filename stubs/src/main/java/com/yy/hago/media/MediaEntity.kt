// Stand-in for the media extra-info message: a biz code and its content, with the wire form the SDK carries.
package com.yy.hago.media

import java.nio.ByteBuffer

class MediaEntity(val bizCode: Int, val content: ByteArray) {
    fun toByteArray(): ByteArray = ByteBuffer.allocate(4 + content.size).putInt(bizCode).put(content).array()

    companion object {
        @JvmStatic fun parseFrom(data: ByteArray): MediaEntity? =
            if (data.size < 4) null else MediaEntity(ByteBuffer.wrap(data).int, data.copyOfRange(4, data.size))
    }
}
