/*
 * Robolectric tests of Barista driving the coffee machine over the link BaristaRig builds, each
 * with a fresh rig that tearDown closes. They cover the boot screen and status polling, products
 * chosen on the machine, by key or by remote push, and the blocked screen for stop and error
 * messages. Assertions read what the machine end recorded: each command received and each screen
 * with its images and labels. infoMessagesKeepAChangeUntilItIsRead checks InfoMessages alone,
 * though its rig still starts.
 */
package com.fenletor.gocoffee

import android.content.ComponentName
import android.content.Intent

import com.fenletor.gocoffee.eversys.core.Instructions.CommandType
import com.fenletor.gocoffee.eversys.machine.InfoMessages
import com.fenletor.gocoffee.eversys.service.Barista
import com.fenletor.gocoffee.receiver.RemotePushReceiver

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MachineLinkTest {
    /**
     * A field, so each test gets its own rig, whose constructor has already run Barista to the
     * expiry check and started the Machine.
     */
    private val rig = BaristaRig()
    private val machine = rig.coffeeMachine

    /**
     * Also runs after tests that closed the rig themselves; close then returns at once.
     */
    @After
    fun tearDown() = rig.close()

    @Test
    fun bootScreenThenStatusPollingIsReportedAndLogged() {
        rig.waitUntilBooted()
        // waitFor fails the test when its condition is not met within 20 seconds.
        rig.waitFor("the modules reported") { rig.logged("COFFEE[Idle Ready Undef], [Not Available], STEAM[Idle Ready Undef]") }
        rig.waitFor("the telegrams logged") {
            rig.events.any { it is Barista.Event.IncomingMessage && it.hexString.startsWith("010068") } &&
                rig.events.any { it is Barista.Event.OutgoingMessage && it.hexString.startsWith("01006C") }
        }
    }

    @Test
    fun productPressedReachesBaristaAndAnUnknownKeyStopsTheMachine() {
        rig.waitUntilBooted()
        // 0x0E is not among the configured products, unlike 0x0C in OrderTest, so Barista must
        // send Stop and never show the waiting screen.
        machine.pressProduct(0x0E)
        rig.waitFor("Stop") { machine.commands(CommandType.Stop).isNotEmpty() }
        assertTrue(rig.screens("waiting_background.jpg").isEmpty())
    }

    @Test
    fun stopOrErrorMessagesBlockTheScreenOncePerEpisode() {
        rig.waitUntilBooted()
        // Stop message 5 blocks the screen once; at least two later polls reporting the same
        // message must not send BlockedScreenMode again.
        machine.reportInfoMessages(stops = listOf(5), errors = listOf())
        rig.waitFor("the blocked screen") { machine.commands(CommandType.BlockedScreenMode).size == 1 }
        assertEquals(listOf("out_of_service.jpg"), machine.screens.last().images)
        val polls = machine.commands(CommandType.GetInfoMessages).size
        rig.waitFor("more polls") { machine.commands(CommandType.GetInfoMessages).size >= polls + 2 }
        assertEquals(1, machine.commands(CommandType.BlockedScreenMode).size)

        // Clearing the messages ends the episode. Waiting for two status polls gives Barista time
        // to see the empty report before the errors arrive, so they open a second episode.
        machine.reportInfoMessages(stops = listOf(), errors = listOf())
        val statusPolls = machine.commands(CommandType.GetStatus).size
        rig.waitFor("a poll without messages") { machine.commands(CommandType.GetStatus).size >= statusPolls + 2 }
        // ten bytes of data: DL 0A00
        machine.reportInfoMessages(stops = listOf(), errors = (1..7).toList())
        rig.waitFor("the blocked screen again") { machine.commands(CommandType.BlockedScreenMode).size == 2 }
    }

    @Test
    fun infoMessagesKeepAChangeUntilItIsRead() {
        // Two updates with the same list leave the change unread; the first read of latest returns
        // true and consumes it, so the second read is false.
        val stops = InfoMessages("S", null)
        stops.update(listOf(5))
        stops.update(listOf(5))
        assertTrue(stops.latest)
        assertFalse(stops.latest)
    }

    @Test
    fun stopDuringAScreenEndsTheMachineWithoutACrash() {
        // Waits for the boot screen only, not its dismissal, so the close lands during the screen
        // step.
        rig.waitFor("the boot screen") { rig.screens("boot_screen.jpg").isNotEmpty() }
        // the communication thread waits there before it dismisses the screen
        assertEquals(listOf<Throwable>(), crashesDuring { rig.close(); Thread.sleep(500) })
    }

    private fun push(vararg extras: Pair<String, String>) {
        rig.app.sendBroadcast(Intent().setComponent(ComponentName(rig.app, RemotePushReceiver::class.java)).apply {
            extras.forEach { (key, value) -> putExtra(key, value) }
        })
    }

    @Test
    fun remotePushSendsATelegramOrOrdersAProduct() {
        rig.waitUntilBooted()
        // The receiver posts the pie, mi and mp extras as an Input.Telegram with null as its last
        // value; Barista sends it and logs the machine's response.
        push("pie" to "6C", "mi" to "0D", "mp" to "0000")
        rig.waitFor("the pushed telegram answered") { rig.logged("Response: 010068") }
        assertTrue(rig.events.any { it == Barista.Event.Input.Telegram("6C", "0D", "0000", null) })

        // productKey orders that product; 0E is unknown here too, so Stop follows.
        push("productKey" to "0E")
        rig.waitFor("Stop for the unknown product") { machine.commands(CommandType.Stop).isNotEmpty() }

        // Extras holding only data must post neither input event. The logged line with four nulls
        // shows the broadcast was handled before the count is compared.
        fun inputs() = rig.events.count { it is Barista.Event.Input.Telegram || it is Barista.Event.Input.DoProduct }
        val before = inputs()
        push("data" to "00")
        rig.waitFor("the broadcast handled") { rig.logged("null null null null 00") }
        assertEquals(before, inputs())
    }

    @Test
    fun doProductByKeyRunsTheProductThenShowsTheDoneScreen() {
        rig.waitUntilBooted()
        // Ordered on the Machine directly, with no payment step: 0C goes out once as
        // DoProductOfDisplay data, then the done screen is shown.
        rig.machine.doProductByKey("0C")
        rig.waitFor("the done screen", 30) { rig.screens("successful_background.jpg").isNotEmpty() }
        assertEquals("0C", machine.commands(CommandType.DoProductOfDisplay).single().data)
        assertEquals(listOf("制作完成", "请取走您的饮品"), rig.screens("successful_background.jpg").single().labels)
        // Counted after the done screen appears, so only a later dismissal ends the wait.
        val dismissed = rig.dismissals()
        rig.waitFor("its dismissal") { rig.dismissals() > dismissed }
    }
}
