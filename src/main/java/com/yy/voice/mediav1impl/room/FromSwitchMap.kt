package com.yy.voice.mediav1impl.room

import com.yy.hiyo.voice.base.mediav1.bean.From

/**
 * Maps [From] ordinals to switch branch indexes.
 */
object FromSwitchMap {
    /**
     * CHANGE_CODE_RATE maps to 1 and every other entry stays 0. The array is sized to all values,
     * so any ordinal is a valid index.
     */
    @JvmField
    val fromSwitchMap = IntArray(From.values().size).also {
        it[From.CHANGE_CODE_RATE.ordinal] = 1
    }
}
