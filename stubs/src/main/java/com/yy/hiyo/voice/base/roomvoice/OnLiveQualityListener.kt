// Stand-in for the voice base API's live quality listener (quality 0 best .. 5 worst).
package com.yy.hiyo.voice.base.roomvoice

interface OnLiveQualityListener {
    fun onNetworkQuality(uid: String, txQuality: Int, rxQuality: Int)
}
