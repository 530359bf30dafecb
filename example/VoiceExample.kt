/*
 * Runs the voice module under Robolectric: it starts the module, looks up IVoiceService, joins a
 * channel as uid 42, and prints the join state the service reports. It then leaves the channel and
 * prints the state again, calling settle() after each command so that the queued work has finished
 * before the state is read.
 */
import android.os.Looper
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.IVoiceService
import com.yy.voice.yyvoicemanager.VoiceExecutor
import com.yy.voice.yyvoicemanager.yyvoicesdk.VoiceServiceStarter
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the voice module, joins a channel, and prints what the service answers before and after leaving it. */
@RunWith(RobolectricTestRunner::class)
class VoiceExample {
    /**
     * The latch is counted down by a command posted to VoiceExecutor's single thread, so await
     * returns only after every command posted earlier has run. Idling the main looper then runs
     * the main-thread callbacks those commands posted. Three rounds let work that posts further
     * work settle too.
     */
    private fun settle() = repeat(3) {
        val latch = CountDownLatch(1)
        VoiceExecutor.post { latch.countDown() }
        latch.await()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        VoiceServiceStarter.start(RuntimeEnvironment.getApplication())
        val voice = ServiceManagerProxy.getService(IVoiceService::class.java)
        val channel = "example-channel"
        voice.joinNonMultiRoom(channel, 42L, object : VoiceCallBack {})
        settle()
        println("joined $channel: isInRoom()=${voice.isInRoom()}, isInRoom($channel)=${voice.isInRoom(channel)}, isJoinChannelSuccess()=${voice.isJoinChannelSuccess()}")
        voice.exitChannel(channel)
        settle()
        println("exited $channel: isInRoom()=${voice.isInRoom()}, isInRoom($channel)=${voice.isInRoom(channel)}, isJoinChannelSuccess()=${voice.isJoinChannelSuccess()}")
    }
}
