/*
 * Joins and leaves one voice room through liveService, turns local audio publishing on or off, and
 * hands subscriptions to other rooms' voices to voiceManager. Every public action is posted onto
 * VoiceExecutor, so it runs later and not on the caller's thread. currentCid, leavingCid and
 * leaveCallback are shared between these actions and the Thunder listener. A leave is reported as
 * done only when onLeaveRoom fires after tempLeaveRoom has stored the cid and callback. A cid that
 * does not match the joined room is only logged as an error; the action still goes ahead.
 */
package com.yy.voice.mediav1impl.room

import com.thunder.livesdk.ThunderEventHandler
import com.yy.appbase.account.AccountUtil
import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.extensions.list
import com.yy.appbase.util.LogToast
import com.yy.base.utils.StringUtils
import com.yy.hiyo.voice.base.mediav1.bean.IGameVoiceRoomHandler
import com.yy.hiyo.voice.base.mediav1.bean.JoinRoomData
import com.yy.hiyo.voice.base.mediav1.protocal.IVoiceManager
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.yyvoicemanager.VoiceExecutor
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.channel.IChannelService.EnterChannelResult
import tv.athena.live.basesdk.thunderblotwrapper.AbscThunderEventListener

/**
 * Description: game voice room handler
 */
class GameVoiceRoomHandler(
    cid: String,
    val liveService: ILiveService,
    val voiceManager: IVoiceManager
) :
    IGameVoiceRoomHandler {

    private val logger =
        LogToast("GameVoiceRoomHandler_${cid}")
    /**
     * Set only when a join succeeds, and cleared by tempLeaveRoom and onLeaveRoom; empty means no
     * joined room is recorded.
     */
    private var currentCid: String = ""
    /**
     * Written together with leaveCallback by tempLeaveRoom and never cleared, so it keeps the last
     * left cid.
     */
    private var leavingCid: String = ""
    private var leaveCallback: ICommonCallback<String>? = null
    private val thunderListener =
        object : AbscThunderEventListener() {
            override fun onJoinRoomSuccess(room: String?, uid: String?, elapsed: Int) {
                super.onJoinRoomSuccess(room, uid, elapsed)
                logger.logInfoToast(
                    "onJoinRoomSuccess room:" + room + ", uid:" + uid
                        + ", elapsed:" + elapsed
                )
            }

            override fun onLeaveRoom(status: ThunderEventHandler.RoomStats?) {
                super.onLeaveRoom(status)
                logger.logInfoToast("onLeaveRoom status:" + status + ", leaving id:" + leavingCid)
                // Calls the callback at most once per tempLeaveRoom because it is nulled
                // afterwards; if tempLeaveRoom got a null callback, the event is only logged.
                if (StringUtils.isNotEmpty(leavingCid) && leaveCallback != null) {
                    leaveCallback?.onSuccess(leavingCid)
                    leaveCallback = null
                    currentCid = ""
                }
            }
        }

    /**
     * Registered at construction, so onLeaveRoom can already see leave events for the first
     * tempLeaveRoom.
     */
    init {
        liveService.registerAbsThunderEventListener(thunderListener)
    }

    // region ============================================== Game Callback ========================================
    override fun destroyGame(reason: Int) {

    }

    /**
     * On success the caller's callback runs first and currentCid is recorded after it; on failure
     * currentCid keeps its old value. The uid is passed both as a number and as its string form.
     */
    override fun tempJoinRoom(data: JoinRoomData, callback: ICommonCallback<JoinRoomData>?) {
        VoiceExecutor.post {
            liveService.joinRoom(
                AccountUtil.getUid(),
                AccountUtil.getUid().toString(),
                data.cid,
                null,
                null,
                data.token,
                null,
                object :
                    IDataCallback<EnterChannelResult> {
                    override fun onDataLoaded(respData: EnterChannelResult) {
                        callback?.onSuccess(data)
                        currentCid = data.cid
                        logger.logInfoToast("tempJoinRoom onDataLoaded $data")
                    }

                    override fun onDataNotAvailable(errorCode: Int, desc: String) {
                        callback?.onFail(errorCode, desc)
                        logger.logInfoToast(
                            "tempJoinRoom onDataNotAvailable code:" + errorCode + ", desc:" + desc + "!!!"
                        )
                    }
                }
            )
        }
    }

    /**
     * currentCid is cleared as soon as leaveRoom is asked for, before onLeaveRoom confirms it; a
     * mismatched cid is still left.
     */
    override fun tempLeaveRoom(cid: String, callback: ICommonCallback<String>?) {
        VoiceExecutor.post {
            logger.logInfoToast("tempLeaveRoom cid:$cid, cueJoin:$currentCid")
            if (!StringUtils.equals(cid, currentCid)) {
                logger.logErrorToast("tempLeaveRoom error!!!")
            }
            // Must be stored before leaveRoom so that onLeaveRoom finds both the id and the
            // callback when it fires.
            leavingCid = cid
            leaveCallback = callback
            liveService.leaveRoom(AccountUtil.getUid(), cid)
            currentCid = ""
        }
    }

    override fun startPublishVoice(cid: String) {
        VoiceExecutor.post {
            logger.logInfoToast("startPublishVoice cid:$cid, cur:$currentCid")
            if (!StringUtils.equals(cid, currentCid)) {
                logger.logErrorToast("startPublishVoice error!!!cid:$cid, mCurrentJoinedSubRoom:$currentCid")
            }
            // Passing false means the local stream is not stopped, so the user's voice is
            // published; this applies whatever cid was given.
            liveService.audioLiveService.stopLocalAudioStream(false)
        }
    }

    override fun stopPublishVoice(cid: String) {
        VoiceExecutor.post {
            logger.logInfoToast("stopPublishVoice cid:$cid, cur:$currentCid")
            if (!StringUtils.equals(cid, currentCid)) {
                logger.logErrorToast("startPublishVoice error!!!cid:$cid, mCurrentJoinedSubRoom:$currentCid")
            }
            // Passing true stops the local stream, so publishing ends.
            liveService.audioLiveService.stopLocalAudioStream(true)
        }
    }

    override fun subscribeLiveRoom(cid: String, uids: List<Long>) {
        VoiceExecutor.post {
            logger.logInfoToast("subscribeLiveRoom cid:$cid, uids:${uids.list}")

            // true makes voiceManager drop uids it had subscribed in that room that are not in
            // this list.
            voiceManager.subscribeOtherRoomVoice(cid, uids, true)
            if (StringUtils.equals(cid, currentCid)) {
                logger.logErrorToast("subscribeLiveRoom error!!! cid equals joined channel")
            }
        }
    }

    override fun unSubscribeLiveRoom(cid: String, uids: List<Long>) {
        VoiceExecutor.post {
            logger.logInfoToast("unSubscribeLiveRoom cid:$cid, uids:${uids.list}")

            voiceManager.unsubscribeOtherRoomVoice(cid, uids)
            if (StringUtils.equals(cid, currentCid)) {
                logger.logErrorToast("unSubscribeLiveRoom error!!! cid equals joined channel")
            }
        }
    }

    override fun unSubscribeLiveRooms(mSubScribeRoomIds: HashSet<String>) {
        // The copy fixes which rooms are unsubscribed at call time; later changes to the caller's
        // set do not reach the posted task.
        val room = mSubScribeRoomIds.toMutableSet()
        VoiceExecutor.post {
            room.forEach { voiceManager.unsubscribeOtherRoomVoice(it) }
        }
    }
// endregion
}
