package com.yy.voice.mediav1impl.room

import android.content.Context

/**
 * Base of a room's voice manager: the context and the room data source it works for.
 */
abstract class BaseRoomVoiceManager(protected val context: Context, protected val contact: RoomDataSource)
