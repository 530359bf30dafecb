/*
 * Robolectric tests of room membership and audio routing: joining and leaving a channel, join
 * listeners, audio publish sources, remote muting, subscriptions to other rooms, and the game
 * voice room handler. Each test calls the voice API, then Voice.settle, then reads the client's
 * audio and video services, whose recorded state (subscriptions, stopped uids, rooms, tokens)
 * shows what reached them. Results puts success data and failure codes into one list, so order and
 * outcome are checked together.
 */
package com.yy.voice

import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.notify.NotificationIdDef
import com.yy.framework.core.INotify
import com.yy.framework.core.NotificationCenter
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.mediav1.bean.JoinRoomData
import com.yy.hiyo.voice.base.mediav1.bean.MediaRoomData
import com.yy.voice.mediav1impl.MediaServiceProvider
import com.yy.voice.mediav1impl.room.GameVoiceRoomHandler
import com.yy.voice.mediav1impl.room.RoomDataSource
import com.yy.voice.mediav1impl.room.VoiceRoomVoiceManager
import com.yy.voice.yyvoicemanager.yyvoicesdk.JoinRoomListener
import com.yy.voice.yyvoicemanager.yyvoicesdk.VoiceSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelVoiceTest {
    private class Results<T> : ICommonCallback<T> {
        val got = mutableListOf<Any?>()

        override fun onSuccess(data: T, vararg ext: Any) { got.add(data) }

        override fun onFail(errCode: Int, msg: String?, vararg ext: Any) { got.add(errCode) }
    }

    @Test
    fun joinUpdateTokenAndExit() {
        val tries = mutableListOf<Int>()
        // Joining, even with an empty room id, is expected to post exactly one
        // TRY_JOIN_MEDIA_CHANNEL notification.
        NotificationCenter.getGlobalInstance().registerObserver(NotificationIdDef.TRY_JOIN_MEDIA_CHANNEL, INotify { tries.add(it.id) })
        val voice = Voice.joined("", 201L)
        assertEquals(listOf(NotificationIdDef.TRY_JOIN_MEDIA_CHANNEL), tries)
        voice.joinNonMultiRoom("cv-a", 201L, object : VoiceCallBack {})
        Voice.settle()
        assertTrue(voice.isInRoom() && voice.isInRoom("cv-a") && voice.isJoinChannelSuccess())
        assertFalse(voice.isInRoom("cv-b"))

        // The token set here must still be on the client after exit; exit empties rooms and clears
        // every in-room check.
        voice.updateToken("cv-a", byteArrayOf(7, 8))
        voice.exitChannel("cv-a")
        Voice.settle()

        val client = Voice.client(201L)
        assertEquals(listOf<Byte>(7, 8), client.token?.toList())
        assertTrue(client.rooms.isEmpty())
        assertFalse(voice.isInRoom() || voice.isInRoom("cv-a") || voice.isJoinChannelSuccess())
    }

    @Test
    fun joinListenersHearTheJoinState() {
        val sdk = VoiceSdk().apply { initEngine(MediaServiceProvider.create()) }
        val heard = mutableListOf<String>()
        val listener = object : JoinRoomListener {
            override fun onJoinSuccess(cid: String) { heard.add("ok $cid") }

            override fun onJoinFailed(cid: String, code: Int, msg: String) { heard.add("fail '$cid' $code") }
        }
        // Adding with true replays the current state at once: before any join this is "fail ''
        // -1", and after joining cv-c it is "ok cv-c". A second add gives no duplicate, because
        // the later failed join is heard only once.
        sdk.events.addJoinListener(listener, true)
        sdk.joinRoom("cv-c", 202L, object : VoiceCallBack {})
        Voice.settle()
        sdk.events.addJoinListener(listener, true)
        sdk.joinRoom("", 202L, object : VoiceCallBack {})
        Voice.settle()

        assertEquals(listOf("fail '' -1", "ok cv-c", "ok cv-c", "fail '' -1"), heard)
        // After removal, the join of cv-d adds nothing, so the count stays at 4.
        sdk.events.removeJoinListener(listener)
        sdk.joinRoom("cv-d", 202L, object : VoiceCallBack {})
        Voice.settle()
        assertEquals(4, heard.size)
    }

    @Test
    fun ownAudioIsSentWhileAnySourceIsEnabled() {
        val muted = mutableListOf<Boolean>()
        val voice = Voice.joined("cv-e", 203L, object : VoiceCallBack {
            override fun onMicStateChanged(isMute: Boolean) { muted.add(isMute) }
        })
        val audio = Voice.client(203L).audioLiveService
        // Audio is sent while any source id is enabled: source 1 is off and source 2 is on, so
        // sending continues. Disabling 2 stops it, and the mic callback reports false, then true.
        voice.enablePublishAudio(1)
        voice.enablePublishAudio(2)
        voice.disablePublishAudio(1)
        voice.publishByMode(3)
        voice.setMicVolume(40)
        Voice.settle()
        assertTrue(voice.isAudioPublishEnabled(2) && voice.isAudioPublishDisabled(1))
        assertFalse(voice.isAudioPublishEnabled(1) || voice.isAudioPublishDisabled(2))
        assertFalse(audio.localAudioStopped)
        assertEquals(3 to 40, audio.publishMode to audio.micVolume)

        voice.disablePublishAudio(2)
        Voice.settle()
        assertTrue(audio.localAudioStopped)
        assertEquals(listOf(false, true), muted)
    }

    @Test
    fun remoteAudioIsMutedPerUidAndForAll() {
        val voice = Voice.joined("cv-f", 204L)
        val audio = Voice.client(204L).audioLiveService
        // Per-uid mutes add up: muting 21, 22 and 23 and then unmuting 21 leaves 22 and 23, stored
        // as strings. A mute-all for a room that was not joined changes nothing.
        voice.muteRemoteAudioStream(mutableListOf(21L, 22L), true)
        voice.muteRemoteAudioStream(23L, true)
        voice.muteRemoteAudioStream(21L, false)
        voice.muteAllRemoteAudioAndVideoStreams("not-joined", true)
        Voice.settle()
        assertEquals(setOf("22", "23"), audio.stoppedRemoteUids)
        assertFalse(audio.allRemoteStopped)

        // A mute-all for the joined room stops both remote audio and remote video.
        voice.muteAllRemoteAudioAndVideoStreams("cv-f", true)
        Voice.settle()
        assertTrue(audio.allRemoteStopped && Voice.client(204L).videoLiveService.allRemoteVideoStopped)
        voice.muteAllRemoteAudioStreams(false)
        Voice.settle()
        assertFalse(audio.allRemoteStopped)
    }

    @Test
    fun otherRoomVoiceFollowsTheSubscribeRules() {
        val voice = Voice.joined("cv-g", 205L)
        val subs = Voice.client(205L).audioLiveService.subscriptions
        voice.subscribeOtherRoomVoice("x", mutableListOf(1L, 2L), false)
        voice.subscribeOtherRoomVoice("y", mutableListOf(9L), false)
        // With the true flag, the room's list is replaced: x goes from {1,2} to {2,3}, and 0 and
        // -4 are dropped, while y keeps 9.
        voice.subscribeOtherRoomVoice("x", mutableListOf(2L, 3L, 0L, -4L), true)
        Voice.settle()
        assertEquals(setOf("x/2", "x/3", "y/9"), subs)

        // Unsubscribing can take a room's listed uids, a whole room, or every room.
        voice.unsubscribeOtherRoomVoice("x", mutableListOf(3L))
        voice.unsubscribeOtherRoomVoice("y")
        Voice.settle()
        assertEquals(setOf("x/2"), subs)
        voice.subscribeOtherRoomVoice("z", mutableListOf(5L), false)
        voice.unsubscribeAllOtherRoomVoice()
        Voice.settle()
        assertTrue(subs.isEmpty())
    }

    @Test
    fun gameVoiceRoomJoinsPublishesSubscribesAndLeaves() {
        // The manager and the handler share one live service, so both act on the same rooms and
        // audio state.
        val live = MediaServiceProvider.create()
        val manager = VoiceRoomVoiceManager("main", live, RuntimeEnvironment.getApplication(), object : RoomDataSource {
            override fun mediaRoomData() = MediaRoomData("main")
        })
        val handler = GameVoiceRoomHandler("main", live, manager)
        val joins = Results<JoinRoomData>()
        val leaves = Results<String>()
        val data = JoinRoomData("game-1", byteArrayOf(1))

        handler.tempJoinRoom(data, joins)
        Voice.settle()
        // Joining game-1 a second time while already in it is expected to fail with -2, after the
        // first join succeeded with data.
        handler.tempJoinRoom(data, joins)
        handler.startPublishVoice("game-1")
        handler.subscribeLiveRoom("live-1", listOf(5L, 6L))
        handler.subscribeLiveRoom("live-2", listOf(7L))
        // live-1 minus uid 5 leaves 6, and live-2 keeps 7.
        handler.unSubscribeLiveRoom("live-1", listOf(5L))
        Voice.settle()
        assertEquals(listOf<Any?>(data, -2), joins.got)
        assertFalse(live.audioLiveService.localAudioStopped)
        assertEquals(setOf("live-1/6", "live-2/7"), live.audioLiveService.subscriptions)

        handler.stopPublishVoice("game-1")
        handler.unSubscribeLiveRooms(hashSetOf("live-1", "live-2"))
        // Leaving game-9, which was never joined, gives no callback and leaves game-1 joined.
        handler.tempLeaveRoom("game-9", leaves)
        Voice.settle()
        assertTrue(live.audioLiveService.localAudioStopped && live.audioLiveService.subscriptions.isEmpty())
        assertEquals(setOf("game-1"), (live as com.yy.hiyo.voice.base.mediav1.service.LiveServiceStandIn).rooms)
        assertTrue(leaves.got.isEmpty())

        handler.tempLeaveRoom("game-1", leaves)
        Voice.settle()
        assertEquals(listOf<Any?>("game-1"), leaves.got)
        assertTrue(live.rooms.isEmpty())
    }
}
