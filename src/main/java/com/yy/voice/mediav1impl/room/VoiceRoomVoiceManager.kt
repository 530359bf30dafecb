/*
 * Tracks, for each other room, the set of remote uids whose voice is subscribed, and keeps that
 * map in step with audioLiveService addSubscribe and removeSubscribe calls. Each subscribe or
 * unsubscribe updates the map for exactly the uids it passes to the service. When a uid is
 * removed, its subscription is dropped through removeSubscribe.
 */
package com.yy.voice.mediav1impl.room

import android.content.Context
import com.yy.base.logger.MLog
import com.yy.hiyo.voice.base.mediav1.protocal.IVoiceManager
import com.yy.hiyo.voice.base.mediav1.service.ILiveService

/**
 * Description: Voice manager for mediaroom
 */
class VoiceRoomVoiceManager(
    cid: String,
    private val liveService: ILiveService,
    context: Context,
    contact: RoomDataSource
) :
    BaseRoomVoiceManager(context, contact), IVoiceManager {
    private val roomCid = cid
    // 房间当前订阅的数据
    private val subscribedRooms = mutableMapOf<String, MutableSet<Long>>()

    /**
     * Example: tracked {1,2}, uids [2,3]: with disSubPrevious true, 1 is removed and 3 added,
     * giving {2,3}; with false the result is {1,2,3}. An empty entry is created even when uids is
     * empty.
     */
    override fun subscribeOtherRoomVoice(otherCid: String, uids: List<Long>, disSubPrevious: Boolean) {
        val previous = subscribedRooms[otherCid]
            ?: mutableSetOf<Long>().also { new ->
                subscribedRooms[otherCid] = new
            }
        if (disSubPrevious) {
            previous.iterator().apply {
                while (hasNext()) {
                    next().let { uid ->
                        if (!uids.contains(uid)) {
                            val result = liveService.audioLiveService.removeSubscribe(otherCid, uid.toString())
                            MLog.info(
                                TAG,
                                "subscribeOtherRoomVoice: unsubscribe $otherCid $uid $result in voice"
                            )
                            // Removing through the iterator keeps the loop valid while the set
                            // shrinks.
                            remove()
                        }
                    }
                }
            }
        }
        // Uids of zero or less are skipped, and duplicates in uids lead to one addSubscribe only.
        uids.filter { !previous.contains(it) && it > 0 }.toSet().forEach {
            val result = liveService.audioLiveService.addSubscribe(otherCid, it.toString())
            MLog.info(
                TAG,
                "subscribeOtherRoomVoice: subscribe $otherCid $it $result voice"
            )
            previous.add(it)
        }
    }

    /**
     * Removes only uids that are both tracked and listed; an unknown room returns at once, and an
     * emptied room keeps its map entry.
     */
    override fun unsubscribeOtherRoomVoice(otherCid: String, uids: List<Long>) {
        val previous = subscribedRooms[otherCid] ?: return
        val iterator = previous.iterator()
        while (iterator.hasNext()) {
            iterator.next().takeIf { uids.contains(it) }?.let {
                iterator.remove()
                val result = liveService.audioLiveService.removeSubscribe(otherCid, it.toString())
                MLog.info(
                    TAG,
                    "unsubscribeOtherRoomVoice: unsubscribe $otherCid $it $result in voice"
                )
            }
        }
    }

    override fun unsubscribeOtherRoomVoice(otherCid: String) {
        // The entry leaves the map first, then each of its uids is removed from the service.
        subscribedRooms.remove(otherCid)?.forEach {
            val result = liveService.audioLiveService.removeSubscribe(otherCid, it.toString())
            MLog.info(
                TAG,
                "unsubscribeOtherRoomVoice: unsubscribe $otherCid $it $result in voice"
            )
        }
    }

    override fun unsubscribeAllOtherRoomVoice() {
        subscribedRooms.forEach { (roomcid, uids) ->
            uids.forEach {
                val result = liveService.audioLiveService.removeSubscribe(roomcid, it.toString())
                MLog.info(
                    TAG,
                    "unsubscribe $roomcid $it $result in voice"
                )
            }
        }
        // Cleared after the loop, because removing entries while iterating the map would break the
        // iteration.
        subscribedRooms.clear()
    }

    companion object {
        private const val TAG = "VoiceRoomVoiceManager"
    }
}
