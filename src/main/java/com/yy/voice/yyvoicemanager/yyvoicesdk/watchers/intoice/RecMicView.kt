/*
 * Drives one seat tile for a user. bind inflates the tile, fetches the user's nick and avatar, and
 * sends clicks to the callback. The tile switches between a compact mode and an info mode. Compact
 * mode shows the nick and a mic or speaking icon. Info mode shows a profile line that is fetched
 * again on each showUserInfo call. The last mic state is kept while info mode is on, so
 * hideUserInfo can apply it again. micBlocked lets the mic state win over speaking updates. bind
 * must run before any other method, because every method reads mView.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice

import android.content.Context
import android.text.TextUtils
import android.view.View
import com.yy.appbase.data.UserInfoBean
import com.yy.appbase.service.IUserInfoService
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.appbase.service.callback.OnProfileListCallback
import com.yy.appbase.util.ZodiacUtils
import com.yy.base.imageloader.ImageLoader
import com.yy.base.imageloader.view.RecycleImageView
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYTextView
import com.yy.base.utils.DateUtils
import com.yy.base.utils.ResourceUtils
import com.yy.hiyo.channel.base.SeatStatusUtils
import com.yy.voice.R
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.foroice.SeatWatcher
import okhttp3.Call

class RecMicView : BaseMicView() {
    override fun showUserInfo() {
        showingUserInfo = true
        loadProfileDetails()
        mView.findViewById<YYTextView>(R.id.charoice).setVisibility(View.VISIBLE)
        mView.findViewById<YYTextView>(R.id.elseoice).setVisibility(View.VISIBLE)
        mView.findViewById<YYTextView>(R.id.gotooice).setVisibility(View.VISIBLE)
        mView.findViewById<YYTextView>(R.id.caseoice).setVisibility(View.GONE)
        mView.findViewById<RecycleImageView>(R.id.newoice).setVisibility(View.GONE)
    }

    /**
     * Set only in bind. Reading it earlier throws because it is lateinit.
     */
    lateinit var mView: View

    /**
     * True while the mic state is forbidden or closed. setSpeaking then leaves the icon alone so
     * the blocked image is not replaced.
     */
    private var micBlocked = false
    private var showingUserInfo = false
    override fun hideUserInfo() {
        showingUserInfo = false
        mView.findViewById<YYTextView>(R.id.charoice).setVisibility(View.GONE)
        mView.findViewById<YYTextView>(R.id.elseoice).setVisibility(View.GONE)
        mView.findViewById<YYTextView>(R.id.gotooice).setVisibility(View.GONE)
        mView.findViewById<YYTextView>(R.id.byteoice).setVisibility(View.GONE)
        mView.findViewById<YYTextView>(R.id.caseoice).setVisibility(View.VISIBLE)
        mView.findViewById<RecycleImageView>(R.id.newoice).setVisibility(View.VISIBLE)
        updateMicState(micState)
    }

    /**
     * -1 means no state has arrived yet. updateMicState ignores it, so calling hideUserInfo before
     * any real update leaves the icon unchanged.
     */
    private var micState = -1
    override fun updateMicState(state: Int) {
        if (state == -1) {
            return
        }
        micState = state
        // The state is stored before this check so that hideUserInfo can apply it later, instead
        // of the icon being drawn over the profile views now.
        if (showingUserInfo) {
            return
        }
        // Forbidden is tested before closed, so a state that matches both shows the forbidden
        // image.
        if (SeatStatusUtils.isMicForbidden(state)) {
            micBlocked = true
            mView.findViewById<RecycleImageView>(R.id.newoice).setVisibility(View.VISIBLE)
            ImageLoader.loadImage(mView.findViewById(R.id.newoice), R.drawable.newoice)
        } else if (SeatStatusUtils.isMicClose(state)) {
            micBlocked = true
            mView.findViewById<RecycleImageView>(R.id.newoice).setVisibility(View.VISIBLE)
            ImageLoader.loadImage(mView.findViewById(R.id.newoice), R.drawable.intoice)
        } else {
            micBlocked = false
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            mView.findViewById<RecycleImageView>(R.id.newoice).setVisibility(View.INVISIBLE)
        }
    }

    override fun setSpeaking(speaking: Boolean) {
        if (micBlocked) {
            return
        }
        if (showingUserInfo) {
            return
        }
        if (speaking) {
            mView.findViewById<RecycleImageView>(R.id.newoice).setVisibility(View.VISIBLE)
            ImageLoader.loadImage(mView.findViewById(R.id.newoice), R.drawable.caseoice)
        } else {
            mView.findViewById<RecycleImageView>(R.id.newoice).setVisibility(View.INVISIBLE)
        }
    }

    override fun setAvatarVisible(visible: Boolean) {
        if (visible) {
            mView.findViewById<RecycleImageView>(R.id.dooice).setVisibility(View.VISIBLE)
        } else {
            mView.findViewById<RecycleImageView>(R.id.dooice).setVisibility(View.GONE)
        }
    }

    override fun rootView(): View {
        return mView
    }

    override fun bind(uid: Long, ctx: Context, callback: SeatUserCallback?) {
        super.bind(uid, ctx, callback)
        // The tile is inflated with no parent. rootView() returns it so it can be attached
        // elsewhere.
        mView = View.inflate(context, R.layout.foroice, null)
        ServiceManagerProxy.getService(IUserInfoService::class.java)
            .getUserInfo(uid, object : OnProfileListCallback() {
                override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                    MLog.error(TAG, "onError id:" + id)
                }

                override fun onResponseError(id: Int, message: String?, response: String?) {
                    MLog.error(TAG, "onResponseError message:" + message + " id:" + id)
                }

                override fun onUISuccess(userInfo: MutableList<UserInfoBean>?) {
                    MLog.info(TAG, "onUISuccess")
                    // Only the first entry of the list is used for the nick and avatar.
                    userInfo?.let {
                        MLog.info(TAG, "userInfo nick " + it[0].nick)
                        mView.findViewById<YYTextView>(R.id.caseoice).setText(it[0].nick)
                        ImageLoader.loadImage(mView.findViewById(R.id.dooice), it[0].avatar)
                    }
                }
            })
        // A click passes the seat's uid to the callback. Nothing happens when bind was given a
        // null callback.
        mView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback?.onUserClick(uid)
            }
        })
    }

    /**
     * Runs on every showUserInfo. It fills the info-mode views and then reports seat info, so a
     * request that fails reports nothing.
     */
    private fun loadProfileDetails() {
        ServiceManagerProxy.getService(IUserInfoService::class.java)
            .getUserInfo(userId(), object : OnProfileListCallback() {
                override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                    MLog.error(TAG, "loadProfileDetails onError id:" + id)
                }

                override fun onResponseError(id: Int, message: String?, response: String?) {
                    MLog.error(TAG, "loadProfileDetails onResponseError message:" + message + " id:" + id)
                }

                override fun onUISuccess(userInfo: MutableList<UserInfoBean>?) {
                    MLog.info(TAG, "onUISuccess")
                    userInfo?.let {
                        MLog.info(
                            TAG,
                            "onUISuccess zodiac:" + ZodiacUtils.getZodiac(it[0].birthday) + " city:" + it[0].lastLoginLocation
                        )

                        mView.findViewById<YYTextView>(R.id.charoice).setText(it[0].nick)
                        mView.findViewById<YYTextView>(R.id.elseoice).text =
                            String.format(
                                ResourceUtils.getString(R.string.dooice),
                                DateUtils.getAge(it[0].birthday)
                            )
                        // With a zodiac text of Leo and a location of X, the line reads "/ Leo/"
                        // and the location view shows X. With no location it reads "/ Leo" and
                        // that view is hidden.
                        val sb = StringBuilder(String.format("/ %s", ZodiacUtils.getZodiac(it[0].birthday)))
                        if (!TextUtils.isEmpty(it[0].lastLoginLocation)) {
                            sb.append("/")
                        }
                        mView.findViewById<YYTextView>(R.id.gotooice).text = sb.toString()
                        if (TextUtils.isEmpty(it[0].lastLoginLocation)) {
                            mView.findViewById<YYTextView>(R.id.byteoice).setVisibility(View.GONE)
                        } else {
                            mView.findViewById<YYTextView>(R.id.byteoice).setVisibility(View.VISIBLE)
                            mView.findViewById<YYTextView>(R.id.byteoice).text = it[0].lastLoginLocation
                        }

                        reportSeatInfo()
                    }
                }
            })
    }

    /**
     * Sends three reports. Each pairs the callback's user id string, or an empty string when no
     * callback is set, with this seat's user id.
     */
    private fun reportSeatInfo() {
        SeatWatcher.reportFirst(callback()?.userIdString() ?: "", userId())
        SeatWatcher.reportSecond(callback()?.userIdString() ?: "", userId())
        SeatWatcher.reportThird(callback()?.userIdString() ?: "", userId())
    }

    companion object {
        private const val TAG = "RecMicView"
    }
}
