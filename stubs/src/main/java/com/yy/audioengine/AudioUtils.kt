// Stand-in for the native AAC encoder: one ADTS frame (header for the rate and channels) around the deflated PCM.
package com.yy.audioengine

import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream

object AudioUtils {
    private val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    @JvmStatic fun transPCM2AAC(pcm: ByteArray?, sampleRate: Int, channel: Int): ByteArray {
        if (pcm == null || pcm.isEmpty()) return ByteArray(0)
        val body = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(pcm) } }.toByteArray()
        val len = body.size + 7
        val rate = rates.indexOf(sampleRate).let { if (it < 0) 4 else it }
        val header = intArrayOf(
            0xFF, 0xF1, (1 shl 6) or (rate shl 2) or ((channel shr 2) and 1), ((channel and 3) shl 6) or (len shr 11),
            (len shr 3) and 0xFF, ((len and 7) shl 5) or 0x1F, 0xFC
        )
        return ByteArray(7) { header[it].toByte() } + body
    }
}
