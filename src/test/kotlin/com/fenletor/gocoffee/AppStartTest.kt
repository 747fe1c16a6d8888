/*
 * Robolectric tests of how Barista gets started and what its first run does. startedService pops
 * the next start the shadow application recorded, so each check sees only starts since the last
 * one. A boot broadcast and the launcher activity must start Barista unless ActivityManager lists
 * it. Barista itself runs against the config folder's files copied into Downloads: it must log
 * what it read, or the menu's parse failure, and then stop itself at the expiry check.
 */
package com.fenletor.gocoffee

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import com.fenletor.gocoffee.eversys.core.Instructions.CommandType
import com.fenletor.gocoffee.eversys.core.telegram.TelegramBuilder
import com.fenletor.gocoffee.eversys.service.Barista
import com.fenletor.gocoffee.other.LabelManager
import com.fenletor.gocoffee.utils.asHexStringToBytes

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    private fun startedService() = shadowOf(app).nextStartedService?.component

    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    @Test
    fun bootStartsBaristaUnlessItRuns() {
        // The receiver runs only when the main looper is idled, so idleMain comes before the
        // check.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleMain()
        assertEquals(ComponentName(app, Barista::class.java), startedService())

        // The shadow ActivityManager now lists Barista, whose class name is what
        // Utils.isMyServiceRunning compares, so the second boot starts nothing.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, Barista::class.java) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleMain()
        assertNull(startedService())
    }

    @Test
    fun launcherStartsBaristaAndListsTelegramsReceivedAndSent() {
        // setup takes the activity through onCreate, where it finds Barista not running and starts
        // it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ComponentName(app, Barista::class.java), startedService())

        // The boolean picks the list: true lands in the incoming list and false in the outgoing
        // one. The two bytes that form no telegram are listed as Invalid Telegram. Rows appear
        // only after the main looper runs the posted events.
        val status = TelegramBuilder().buildAs(CommandType.GetStatus)
        Barista.LoggingRunnable(status.output.asHexStringToBytes, true).run()
        Barista.LoggingRunnable(status.output.asHexStringToBytes, false).run()
        Barista.LoggingRunnable(byteArrayOf(0x01, 0x02), false).run()
        idleMain()

        // The content view's first child is the LinearLayout built in onCreate; its child 0 lists
        // incoming telegrams and child 1 outgoing ones.
        val lists = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Pairs each row's time text with its message text, in adapter position order.
        fun rows(index: Int) = (lists.getChildAt(index) as RecyclerView).let { list ->
            (0 until list.adapter!!.itemCount).map { position ->
                list.findViewHolderForAdapterPosition(position)!!.itemView.let {
                    it.findViewById<TextView>(R.id.textView_message_time).text.toString() to
                            it.findViewById<TextView>(R.id.textView_message).text.toString()
                }
            }
        }
        assertEquals(listOf(status.raw), rows(0).map { it.second })
        assertEquals(listOf(status.raw, "Invalid Telegram"), rows(1).map { it.second })
        assertTrue(rows(0)[0].first.matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}")))
    }

    /**
     * Barista reads its configuration from the public Downloads directory; mkdirs creates that
     * directory in the test file system.
     */
    private fun downloads() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }

    /**
     * Runs create and startCommand as the system would, then waits up to ten real seconds for
     * Barista to stop itself. That happens at the expiry check, after the configuration is read,
     * so the log already holds what it read. Destroying it afterwards completes the service's
     * life.
     */
    private fun startBarista(): Barista {
        val controller = Robolectric.buildService(Barista::class.java, Intent(app, Barista::class.java)).create().startCommand(0, 1)
        val barista = controller.get()
        waitUntil(10) { shadowOf(barista).isStoppedBySelf }
        assertTrue("stopped at the expiry check", shadowOf(barista).isStoppedBySelf)
        controller.destroy()
        return barista
    }

    @Test
    fun baristaReadsItsConfigurationThenStopsAtTheExpiryCheck() {
        // Copies every file of the config folder under the working directory, replacing any file
        // of the same name.
        File("config").listFiles()!!.forEach { it.copyTo(File(downloads(), it.name), overwrite = true) }

        startBarista()

        assertTrue(logged("ProductKey: 0C ProductNameTC: 美式咖啡 ProductNameCN: 美式咖啡 ProductNameEN: Americano Amount: 18.00"))
        assertTrue(logged("New Default Port: ttyS3"))
        assertEquals("付款超时", LabelManager.shared["service.payments.timeout.title"])
        // isRunning reads false once the controller has destroyed Barista.
        assertFalse(Barista.isRunning)
    }

    @Test
    fun brokenMenuIsLoggedAndTheStartGoesOn() {
        // The menu is cut off mid-object so its parse fails; the test expects the failure to be
        // logged and the port to be read anyway.
        File(downloads(), "menu.json").writeText("[{\"key\": ")
        File(downloads(), "port.txt").writeText("ttyS1\n")

        startBarista()

        assertTrue(logged("Unexpected Exception"))
        assertTrue(logged("New Default Port: ttyS1"))
    }

    @Test
    fun stopServiceEventStopsBarista() {
        // The assertion follows the post without idling, so Barista must handle StopService while
        // post runs; startCommand and destroy then end its life.
        val controller = Robolectric.buildService(Barista::class.java).create()
        EventBus.getDefault().post(Barista.Event.StopService)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.startCommand(0, 1).destroy()
    }
}
