package com.yy.voice.mediav1impl.room

import com.yy.hiyo.voice.base.mediav1.bean.MediaRoomData

/**
 * An implementation is passed to VoiceRoomVoiceManager as contact and handed to the
 * BaseRoomVoiceManager constructor.
 */
interface RoomDataSource {

    /**
     *获取频道当前媒体房间信息
     */
    fun mediaRoomData(): MediaRoomData


}
