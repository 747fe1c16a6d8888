/*
 * Robolectric tests of an order paid through the payment gateway object, set up before the rig
 * starts Barista. order presses 0x0C and checks the waiting screen. waitForPaymentScreen checks
 * the product labels and that one WX and one ALI_20 invoice of 1800 each appear as QR codes. Each
 * test then sets an invoice status, closes the gateway or the rig, or just waits, and checks which
 * screen follows and whether Stop was sent.
 */
package com.fenletor.gocoffee

import com.fenletor.gocoffee.eversys.core.Instructions.CommandType

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

import standins.PaymentGatewayStandIn

/** A product pressed on the stand-in machine, paid, or not, at the stand-in gateway. */
// the gateway stand-in speaks TLS with the JDK's own provider, which cannot start with Conscrypt first
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class OrderTest {
    /**
     * useAsProxy runs before the rig is built, so the gateway is in place before Barista starts.
     */
    private val gateway = PaymentGatewayStandIn().apply { useAsProxy() }
    private val rig = BaristaRig()
    private val machine = rig.coffeeMachine

    @After
    fun tearDown() {
        rig.close()
        // ends the services' listening threads
        gateway.invoices.values.forEach { it.status = "99" }
        gateway.close()
    }

    private fun order() {
        rig.waitUntilBooted()
        // 0x0C is the configured Americano at 18.00, which the gateway receives as 1800, the
        // amount in hundredths.
        machine.pressProduct(0x0C)
        rig.waitFor("the waiting screen") { rig.screens("waiting_background.jpg").isNotEmpty() }
        assertEquals(listOf("正在生成付款码，请稍候"), rig.screens("waiting_background.jpg").single().labels)
    }

    private fun waitForPaymentScreen() {
        rig.waitFor("the payment screen") { rig.screens("payment_background_cn.jpg").isNotEmpty() }
        val screen = rig.screens("payment_background_cn.jpg").single()
        assertEquals(listOf("美式咖啡", "Americano", "$ 18.00"), screen.labels)
        // One invoice per channel, both for the order's amount; each QR code string is channel,
        // invoice number and amount joined by colons.
        val wx = gateway.invoice("WX")
        val ali = gateway.invoice("ALI_20")
        assertEquals(listOf(1800, 1800), listOf(wx.amount, ali.amount))
        assertEquals(listOf("WX:${wx.invoiceNo}:1800", "ALI_20:${ali.invoiceNo}:1800"), screen.qrCodes)
    }

    @Test
    fun paidOrderMakesTheDrink() {
        order()
        waitForPaymentScreen()
        // After status 30 on the WX invoice the test expects the paid screen, the drink made with
        // 0C, a done screen and no Stop.
        gateway.setStatus(gateway.invoice("WX").invoiceNo, "30")
        rig.waitFor("the paid screen") { rig.screens("successful_background.jpg").isNotEmpty() }
        assertEquals(listOf("付款成功", "正在制作您的饮品", "美式咖啡"), rig.screens("successful_background.jpg").first().labels)
        rig.waitFor("the done screen", 30) { rig.screens("successful_background.jpg").size == 2 }
        assertEquals("0C", machine.commands(CommandType.DoProductOfDisplay).single().data)
        assertEquals(listOf("制作完成", "请取走您的饮品"), rig.screens("successful_background.jpg")[1].labels)
        assertTrue(machine.commands(CommandType.Stop).isEmpty())
    }

    @Test
    fun failedPaymentShowsTheFailureAndStops() {
        order()
        waitForPaymentScreen()
        // Status 40 on the ALI_20 invoice must end the order while the WX one is still open:
        // failure screen, Stop, and no drink.
        gateway.setStatus(gateway.invoice("ALI_20").invoiceNo, "40")
        rig.waitFor("the failure screen") { rig.screens("failed_background.jpg").isNotEmpty() }
        assertEquals(listOf("付款失败", "交易已取消"), rig.screens("failed_background.jpg").single().labels)
        rig.waitFor("Stop") { machine.commands(CommandType.Stop).isNotEmpty() }
        assertTrue(machine.commands(CommandType.DoProductOfDisplay).isEmpty())
    }

    @Test
    fun stopWhileWaitingForPaymentEndsWithoutACrash() {
        order()
        waitForPaymentScreen()
        assertEquals(listOf<Throwable>(), crashesDuring { rig.close(); Thread.sleep(500) })
    }

    @Test
    fun noGatewayCancelsTheTransaction() {
        // With the gateway closed before ordering, the order must be cancelled before any payment
        // screen appears.
        gateway.close()
        order()
        rig.waitFor("the cancel screen") { rig.screens("failed_background.jpg").isNotEmpty() }
        assertEquals(listOf("交易已取消", "暂时无法付款"), rig.screens("failed_background.jpg").single().labels)
        assertTrue(machine.commands(CommandType.Stop).isNotEmpty())
        assertTrue(rig.screens("payment_background_cn.jpg").isEmpty())
    }

    @Test
    fun noPaymentWithinAMinuteTimesOut() {
        order()
        waitForPaymentScreen()
        // Waits 80 seconds of real time, with waitFor moving the device clock 50 ms for each 50 ms
        // slept. The first label is the timeout title that AppStartTest reads from the labels.
        rig.waitFor("the timeout screen", 80) { rig.screens("failed_background.jpg").isNotEmpty() }
        assertEquals(listOf("付款超时", "交易已取消"), rig.screens("failed_background.jpg").single().labels)
        assertTrue(machine.commands(CommandType.Stop).isNotEmpty())
    }
}
