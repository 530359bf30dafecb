/*
 * Drives the multi-video KTV service from Voice.ktv() under Robolectric and checks what it builds:
 * seat views, the video grid, layout callbacks, statistics reports and the light-effect view. Each
 * test stores user info in LocalUserInfoService, joins a channel as a viewer, and lets other
 * users' clients publish video or send audio. It then feeds mic lists and mic statuses into the
 * service. Voice.settle() follows each step that posts work to the voice thread or main looper, so
 * the asserts see the finished views. Clicks and layout changes go into the shared log in arrival
 * order, and the view helpers give "-" or 0 for hidden views.
 */
package com.yy.voice

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.opensource.svgaplayer.SVGAImageView
import com.yy.appbase.data.UserInfoBean
import com.yy.appbase.service.IUserInfoService
import com.yy.appbase.service.LocalUserInfoService
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.appbase.unifyconfig.config.LightResource
import com.yy.appbase.unifyconfig.config.MultiVideoLightItemData
import com.yy.hiyo.voice.base.bean.MicInfo
import com.yy.hiyo.voice.base.bean.MicStatusBean
import com.yy.hiyo.voice.base.channelvoice.IMultiVideoEventHandler
import com.yy.hiyo.voice.base.channelvoice.MultiVideoConfig
import com.yy.hiyo.voice.base.channelvoice.OnVideoLayoutChangeListener
import com.yy.yylite.commonbase.hiido.HiidoStatis
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.intoice.LightEffectView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultiVideoTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Holds handler clicks and, in the first test, layout-change callbacks in arrival order, so a
     * test can compare the whole sequence at once.
     */
    private val log = mutableListOf<String>()
    /**
     * Passed to initMultipleVideoContainer; each seat click appends "click <uid>", which the first
     * and second tests check.
     */
    private val handler = object : IMultiVideoEventHandler {
        override fun onUserClick(uid: Long) { log.add("click $uid") }
    }

    /**
     * Casts the registered IUserInfoService to LocalUserInfoService, so the cast throws if another
     * implementation is registered. It stores one bean per uid, all with the same birthday. Only
     * the first uid gets "Paris" in the last field, which is why seat 0 shows "Paris" and seat 1
     * shows "-" for R.id.byteoice.
     */
    private fun users(vararg uids: Long) = (ServiceManagerProxy.getService(IUserInfoService::class.java) as LocalUserInfoService).apply {
        uids.forEachIndexed { i, uid -> put(UserInfoBean(uid, "nick$uid", "http://avatar/$uid", "2000-04-05", if (i == 0) "Paris" else "")) }
    }

    /**
     * Returns "-" for INVISIBLE as well as GONE, so an assert can tell a hidden view from one with
     * empty text; an id missing from the seat makes the call fail.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "-" }

    /**
     * Reads the resource id the drawable was created from through its Robolectric shadow, or 0
     * when the view is not visible; in the round-seat test a status of 0 gives 0.
     */
    private fun View.icon(id: Int) = findViewById<ImageView>(id).let { if (it.visibility == View.VISIBLE) shadowOf(it.drawable).createdFromResId else 0 }

    /**
     * Unlike icon, ignores visibility and reads the background's source resource directly.
     */
    private fun View.ring(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId

    /** Left, top, width and height of the cells the module put in this container, after a layout pass at w x h. */
    private fun FrameLayout.cells(w: Int, h: Int): List<String> {
        // Exact specs force the container to w x h; without a measure and layout pass every child
        // would report 0 for left, top, width and height.
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
        // Expects a single ViewGroup at index 0 that holds one child per cell.
        val grid = getChildAt(0) as ViewGroup
        // With three users at 720x400 this gives 360x200 cells at 0,0, 360,0 and 0,200, as the
        // first test expects.
        return List(grid.childCount) { grid.getChildAt(it).run { "$left,$top,$width,$height" } }
    }

    @Test
    fun livingUsersGetVideoViewsAndSeatsThatFollowMicVolumeAndDetails() {
        // Users 801 to 803 get profiles; the viewer 800 joins without one.
        users(801L, 802L, 803L)
        Voice.joined("mv-a", 800L)
        // User 803 sends audio but no video; its audio service is kept so it can capture a frame
        // later.
        val speaker = Voice.user(803L, "mv-a").audioLiveService.apply { stopLocalAudioStream(false) }
        // At this point only 801 publishes video, at rate 600.
        Voice.user(801L, "mv-a").videoLiveService.startPublish("mv-a", 600)
        val ktv = Voice.ktv()
        // frame receives the video grid, mic receives the seats, and mini is used later for the
        // mini layout.
        val (frame, mic, mini) = List(3) { FrameLayout(ctx) }
        ktv.initMultipleVideoContainer(frame, null, handler, mic, MultiVideoConfig())
        // Registered with true; the expected log at 77 begins with "", which is an empty rectangle
        // list joined.
        ktv.registerMultiVideoLayoutChangeListener(object : OnVideoLayoutChangeListener {
            // Each rectangle is written as fractions left,top,right,bottom, and several are joined
            // with ", ".
            override fun onVideoLayoutChange(layout: List<RectF>) { log.add(layout.joinToString { "${it.left},${it.top},${it.right},${it.bottom}" }) }
        }, true)
        ktv.updateMultipleVideo(arrayListOf(MicInfo(801L), MicInfo(802L), MicInfo(803L)))
        // Statuses 3, 2 and -1 for 801, 802 and 803 go with the icons newoice, intoice and
        // caseoice expected at 80.
        ktv.updateMultiMicStatus(arrayListOf(MicStatusBean(801L, 3), MicStatusBean(802L, 2), MicStatusBean(803L, -1)))
        // A two-byte frame from 803 gives the volume path something to report before the seats are
        // read.
        speaker.capture(byteArrayOf(0, 64), 16000, 1)
        Voice.settle()
        val seats = ktv.getMultiVideoMicView()!!.let { m -> List(m.childCount) { m.getChildAt(it) } }
        // Three users fill three quarters of a 2x2 grid: top-left, top-right and bottom-left.
        assertEquals(listOf("", "0.0,0.0,0.5,0.5, 0.5,0.0,1.0,0.5, 0.0,0.5,0.5,1.0"), log)
        // The watch view holds one child per mic user, including 802 and 803, who publish no video
        // yet.
        assertEquals(3, ktv.getMultiLiveWatchView()!!.childCount)
        assertEquals(listOf("nick801", "nick802", "nick803"), seats.map { it.text(R.id.caseoice) })
        assertEquals(listOf(R.drawable.newoice, R.drawable.intoice, R.drawable.caseoice), seats.map { it.icon(R.id.newoice) })
        val grid = listOf("0,0,360,200", "360,0,360,200", "0,200,360,200")
        // Compares the two containers as one pair, so a failure shows both grids together.
        assertEquals(grid to grid, frame.cells(720, 400) to mic.cells(720, 400))
        // Once 802 publishes, sending the same mic list again makes the viewer's client start
        // 802's remote video, keyed by room and uid string.
        Voice.user(802L, "mv-a").videoLiveService.startPublish("mv-a", 600)
        ktv.updateMultipleVideo(arrayListOf(MicInfo(801L), MicInfo(802L), MicInfo(803L)))
        assertTrue(Voice.client(800L).videoLiveService.isRemoteVideoPlaying("mv-a", "802"))

        ktv.showUserInfoOnMic()
        Voice.settle()
        // Builds the expected age from R.string.dooice and DateUtils.getAge on the stored
        // birthday, so the assert does not depend on the current date.
        val age = String.format(ctx.getString(R.string.dooice), com.yy.base.utils.DateUtils.getAge("2000-04-05"))
        assertEquals(listOf("nick801", age, "/ Aries/", "Paris"), listOf(R.id.charoice, R.id.elseoice, R.id.gotooice, R.id.byteoice).map { seats[0].text(it) })
        // Seat 1 shows "/ Aries" rather than seat 0's "/ Aries/", and its R.id.byteoice is hidden,
        // matching 802's empty last field.
        assertEquals("/ Aries" to "-", seats[1].text(R.id.gotooice) to seats[1].text(R.id.byteoice))
        // Exactly 9 "seat_user_info" reports must name viewer 800.
        assertEquals(9, HiidoStatis.reports.count { it.startsWith("seat_user_info") && "viewer=800" in it })
        ktv.hideUserInfoOnMic()
        // Logs "click 803" through handler, which is checked at 102.
        seats[2].performClick()
        // After hiding, seat 0's R.id.charoice is hidden while its mic icon stays.
        assertEquals(listOf("-", R.drawable.newoice), listOf(seats[0].text(R.id.charoice), seats[0].icon(R.id.newoice)))

        // Mini mode moves the watch view itself into mini and leaves frame empty.
        ktv.updateMultiVideoMini(mini, true)
        assertTrue(mini.getChildAt(0) === ktv.getMultiLiveWatchView() && frame.childCount == 0)
        // The same three-cell grid at 360x200 gives 180x100 cells.
        assertEquals(listOf("0,0,180,100", "180,0,180,100", "0,100,180,100"), mini.cells(360, 200))
        assertEquals(View.GONE, seats[0].findViewById<View>(R.id.dooice).visibility)
        // With only 802 left, the next layout callback reports one rectangle covering the whole
        // view.
        ktv.updateMultipleVideo(arrayListOf(MicInfo(802L)))
        // drop(3) skips the two entries checked at 77 and the one more entry logged before the
        // click.
        assertEquals(listOf("click 803", "0.0,0.0,1.0,1.0"), log.drop(3))
        // Stopping drops the watch view and empties both the mini and mic containers.
        ktv.stopMultiVideo()
        assertNull(ktv.getMultiLiveWatchView())
        assertEquals(0, mini.childCount + mic.childCount)
    }

    @Test
    fun roundSeatsShowAvatarMicStatusAndSpeaking() {
        users(811L)
        Voice.joined("mv-b", 810L)
        val ktv = Voice.ktv()
        // roundMic = true selects the round seat layout checked below.
        ktv.initMultipleVideoContainer(FrameLayout(ctx), null, handler, FrameLayout(ctx), MultiVideoConfig(roundMic = true))
        // User 899 has no stored profile, so its seat gets no avatar.
        ktv.updateMultipleVideo(arrayListOf(MicInfo(811L), MicInfo(899L)))
        Voice.settle()
        val (seat, unknown) = ktv.getMultiVideoMicView()!!.let { listOf(it.getChildAt(0), it.getChildAt(1)) }
        // The avatar tag is the stored URL with a 75x75 size query appended.
        assertEquals("http://avatar/811?w=75&h=75", seat.findViewById<View>(R.id.intoice).tag)
        assertNull(unknown.findViewById<View>(R.id.intoice).tag)

        // Status 1 gives the icon byteoice and the ring ifoice.
        ktv.updateMultiMicStatus(arrayListOf(MicStatusBean(811L, 1)))
        assertEquals(R.drawable.byteoice to R.drawable.ifoice, seat.icon(R.id.ifoice) to seat.ring(R.id.foroice))
        ktv.updateMultiMicStatus(arrayListOf(MicStatusBean(811L, 2)))
        val speaker = Voice.user(811L, "mv-b").audioLiveService.apply { stopLocalAudioStream(false) }
        speaker.capture(byteArrayOf(0, 64), 16000, 1)
        Voice.settle()
        // Status 2 plus speech from 811 changes the icon to tryoice and keeps the ring at ifoice.
        assertEquals(R.drawable.tryoice to R.drawable.ifoice, seat.icon(R.id.ifoice) to seat.ring(R.id.foroice))
        ktv.updateMultiMicStatus(arrayListOf(MicStatusBean(811L, 0)))
        val other = Voice.user(899L, "mv-b").audioLiveService.apply { stopLocalAudioStream(false) }
        speaker.capture(byteArrayOf(0, 64), 16000, 1)
        other.capture(byteArrayOf(0, 64), 16000, 1)
        Voice.settle()
        // After status 0, the icon is hidden and the ring is foroice even though 811 and 899 both
        // speak.
        assertEquals(0 to R.drawable.foroice, seat.icon(R.id.ifoice) to seat.ring(R.id.foroice))
        assertEquals(R.drawable.foroice, unknown.ring(R.id.foroice))
        seat.performClick()
        // No layout listener is registered here, so the click is the only log entry.
        assertEquals(listOf("click 811"), log)
    }

    @Test
    fun lightEffectShowsOverTheVideoOncePerResource() {
        Voice.joined("mv-c", 820L)
        val ktv = Voice.ktv()
        val frame = FrameLayout(ctx)
        // null is passed for the mic container, so only the video frame is set up.
        ktv.initMultipleVideoContainer(frame, null, handler, null, MultiVideoConfig())
        val light = MultiVideoLightItemData(LightResource("md5-a", "light/a"))
        ktv.showLightEffectView(light)
        // The light view is expected as the last child of the watch view.
        val view = ktv.getMultiLiveWatchView()!!.let { it.getChildAt(it.childCount - 1) } as LightEffectView
        val svga = view.findViewById<SVGAImageView>(R.id.tryoice)
        // The SVGA view's tag holds the resource it is showing; its identity tells a restart apart
        // from a continued animation.
        val shown = svga.tag
        ktv.showLightEffectView(light)
        // Showing the same resource again keeps the same tag object, and the view stays animating
        // and visible.
        assertTrue(svga.tag === shown && svga.isAnimating && view.visibility == View.VISIBLE)
        // The tag is a DResource whose dir comes from the LightResource.
        assertEquals("light/a", (shown as com.yy.hiyo.dyres.api.DResource).dir)

        ktv.closeLightEffectView()
        // Closing stops the animation and hides the view.
        assertFalse(svga.isAnimating || view.visibility == View.VISIBLE)
        ktv.showLightEffectView(light)
        // After a close, the same resource is loaded again: the tag is a new object and the view
        // is visible again.
        assertTrue(svga.tag !== shown && view.visibility == View.VISIBLE)
    }
}
