/*
 * Shows one user's seat as a round view, with the avatar, a mic state icon and a background that
 * tells whether the user is speaking. bind inflates the layout, asks the user info service for the
 * profile, and loads the avatar when the callback arrives. setMicStatus records isMuted, and
 * setSpeaking reads that flag, so a muted seat keeps the ifoice background even while speaking.
 * bind must run before any other call.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice

import android.content.Context
import android.view.View
import com.yy.appbase.data.UserInfoBean
import com.yy.appbase.service.IUserInfoService
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.appbase.service.callback.OnProfileListCallback
import com.yy.base.imageloader.ImageLoader
import com.yy.base.imageloader.view.RecycleImageView
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYImageView
import com.yy.base.utils.ResourceUtils
import com.yy.base.utils.YYImageUtils
import com.yy.hiyo.channel.base.SeatStatusUtils
import com.yy.voice.R
import okhttp3.Call

class RoundMicView : BaseRoundMicView(), RoundMicContract {
    /**
     * Written by setMicStatus and read by setSpeaking; it stays false until a forbidden or closed
     * status arrives.
     */
    private var isMuted: Boolean = false

    /**
     * Assigned only in bind, so calling getRootView or any setter before bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mView: View

    override fun getRootView():View {
        return mView
    }

    override fun bind(uid: Long, ctx: Context, listener: SeatClickListener?) {
        super.bind(uid, ctx, listener)

        mView = View.inflate(context(), R.layout.intoice, null)
        // The profile request is asynchronous: the avatar is loaded only once onUISuccess runs,
        // and on either error path it stays as inflated.
        ServiceManagerProxy.getService(IUserInfoService::class.java).getUserInfo(uid, object : OnProfileListCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                MLog.error("RoundMicView", "onError id:$id")
            }

            override fun onUISuccess(userInfo: List<UserInfoBean>?) {
                MLog.info("RoundMicView", "onUISuccess")
                if (userInfo != null) {
                    MLog.info("RoundMicView", "userInfo ${userInfo[0].avatar}")
                    // Only the first profile is used, and the getThumbnailPostfix(75) suffix is
                    // added to its avatar URL.
                    ImageLoader.loadImage(mView.findViewById(R.id.intoice), userInfo[0].avatar + YYImageUtils.getThumbnailPostfix(75))
                }
            }

            override fun onResponseError(id: Int, message: String?, response: String?) {
                MLog.error("RoundMicView", "onResponseError message:$message id:$id")
            }
        })

        // The click reports the bound uid; with a null listener it does nothing.
        mView.setOnClickListener {
            listener?.onUserClick(uid)
        }
    }

    override fun onAttached() {
    }

    override fun onDetached() {
    }

    override fun setMicStatus(status: Int) {
        // Forbidden is checked before closed, so a status that matches both shows byteoice rather
        // than tryoice.
        if (SeatStatusUtils.isMicForbidden(status)) {
            isMuted = true
            mView.findViewById<YYImageView>(R.id.ifoice).visibility = View.VISIBLE
            ImageLoader.loadImage(mView.findViewById(R.id.ifoice), R.drawable.byteoice)
            mView.findViewById<RecycleImageView>(R.id.foroice).background = ResourceUtils.getDrawable(R.drawable.ifoice)
        } else if (SeatStatusUtils.isMicClose(status)) {
            isMuted = true
            mView.findViewById<YYImageView>(R.id.ifoice).visibility = View.VISIBLE
            ImageLoader.loadImage(mView.findViewById(R.id.ifoice), R.drawable.tryoice)
            mView.findViewById<RecycleImageView>(R.id.foroice).background = ResourceUtils.getDrawable(R.drawable.ifoice)
        } else  {
            //正常or别的状态
            isMuted = false
            // This only hides the icon; the foroice background is left for the next setSpeaking
            // call to reset.
            mView.findViewById<RecycleImageView>(R.id.ifoice).visibility = View.GONE
        }
    }

    override fun setSpeaking(isSpeaking: Boolean) {
        // For example, isSpeaking true with isMuted true gives ifoice; only speaking while unmuted
        // gives foroice.
        mView.findViewById<RecycleImageView>(R.id.foroice).background = if(isSpeaking && !isMuted) ResourceUtils.getDrawable(R.drawable.foroice) else ResourceUtils.getDrawable(R.drawable.ifoice)
    }

    override fun setSelected(isSelected: Boolean) {
    }

    companion object
}
