/*
 * Runs the app's PaymentStrategy, built from the WeChat Pay, Alipay, Octopus and ECR services,
 * against a gateway object set up as proxy and the shared payment server, and checks what it
 * builds and what it reports. One listener serves every service. Wallet status changes and ECR
 * results go into statuses as pairs of a number and a status, and tests poll that queue with a
 * timeout because the reports arrive later. JUnit makes a new instance for each test, so each test
 * gets a fresh gateway, queue and strategy, and tearDown closes the gateway.
 */
package com.fenletor.gocoffee.payment

import com.fenletor.gocoffee.payment.interfaces.IPaymentBuildRequestModel
import com.fenletor.gocoffee.waitUntil
import com.fenletor.gocoffee.payment.interfaces.IPaymentBuildResponseModel
import com.fenletor.gocoffee.payment.interfaces.PaymentServiceListener
import com.fenletor.gocoffee.payment.model.AlipayModel
import com.fenletor.gocoffee.payment.model.ECRPaymentBuildRequest
import com.fenletor.gocoffee.payment.model.ECRPaymentBuildResponse
import com.fenletor.gocoffee.payment.model.PaymentServiceResponseModel
import com.fenletor.gocoffee.payment.model.WeChatPayModel
import com.fenletor.gocoffee.payment.service.AlipayPaymentService
import com.fenletor.gocoffee.payment.service.ECRPaymentService
import com.fenletor.gocoffee.payment.service.OctopusPaymentService
import com.fenletor.gocoffee.payment.service.WeChatPayPaymentService

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

import standins.PaymentGatewayStandIn
import standins.PaymentServerStandIn

// the gateway stand-in speaks TLS with the JDK's own provider, which cannot start with Conscrypt first
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class WalletPaymentTest {
    /**
     * Property initializers run in order, so useAsProxy has been called before the services below
     * are constructed.
     */
    private val gateway = PaymentGatewayStandIn().apply { useAsProxy() }
    private val paymentServer = PaymentServerStandIn.shared
    /**
     * A thread-safe queue, because the listener may be called from threads other than the test's,
     * and poll can wait for an entry.
     */
    private val statuses = LinkedBlockingQueue<Pair<String, String>>()
    private val listener = object : PaymentServiceListener, OctopusPaymentService.Listener, ECRPaymentService.Listener {
        override fun onPaymentStatusChanged(invoiceNo: String, status: String) { statuses.add(invoiceNo to status) }
        override fun onOctopusPaymentSuccessful(orderNo: String, cardBalance: String, amountPaid: String) {}
        override fun onOctopusPaymentFailed(orderNo: String, message: String, willRetry: Boolean) {}
        // Declining every Octopus retry keeps those callbacks from adding work to a test.
        override fun shouldRetryOctopus(orderNo: String) = false
        // The ECR result is stored as "true" or "false" so that it fits the same queue as the
        // wallet statuses.
        override fun onECRPaymentStatusBack(orderNo: String, isSuccess: Boolean) { statuses.add(orderNo to isSuccess.toString()) }
    }
    // as Barista makes it
    private val strategy = PaymentStrategy(arrayOf(
        WeChatPayPaymentService(listener), AlipayPaymentService(listener), OctopusPaymentService(listener), ECRPaymentService(listener)))

    @After
    fun tearDown() {
        // Sets status "99" directly on every invoice the gateway still holds, before closing it.
        gateway.invoices.values.forEach { it.status = "99" }
        gateway.close()
    }

    @Test
    fun walletPaymentsAreBuiltInCentsAndTheGatewayStatusIsReported() {
        val weChatPay = strategy.makePayment<WeChatPayModel, PaymentServiceResponseModel>(WeChatPayModel(null, "19.99"))!!
        val alipay = strategy.makePayment<AlipayModel, PaymentServiceResponseModel>(AlipayModel(null, "19.99"))!!

        val wx = gateway.invoice("WX")
        assertEquals(weChatPay.invoiceNo, wx.invoiceNo)
        // The amount string "19.99" reaches the gateway as the integer 1999, in cents.
        assertEquals(1999, wx.amount)
        // The QR content is the gateway key, the invoice number and the amount in cents, joined by
        // colons.
        assertEquals("WX:${wx.invoiceNo}:1999", weChatPay.qrCodeContent)
        assertEquals("init", weChatPay.status)
        val ali = gateway.invoice("ALI_20")
        assertEquals(alipay.invoiceNo, ali.invoiceNo)
        assertEquals(1999, ali.amount)
        assertEquals("ALI_20:${ali.invoiceNo}:1999", alipay.qrCodeContent)

        // Querying with only the invoice number still gives "init" before the gateway status is
        // changed.
        assertEquals("init", strategy.checkPayment<WeChatPayModel, PaymentServiceResponseModel>(WeChatPayModel(wx.invoiceNo))!!.status)
        gateway.setStatus(wx.invoiceNo, "30")
        // The status report is asynchronous: poll waits up to 10 s, and the first pair queued must
        // be this invoice's.
        assertEquals(wx.invoiceNo to "30", statuses.poll(10, TimeUnit.SECONDS))
        gateway.setStatus(ali.invoiceNo, "40")
        assertEquals(ali.invoiceNo to "40", statuses.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun failedQueriesPauseAndTheNextPaymentEndsTheLastOnesPolling() {
        // The number of queries the gateway has received for one invoice.
        fun polls(invoiceNo: String) = gateway.queries.count { it == invoiceNo }
        // Runs the same scenario for WeChat Pay and then Alipay.
        listOf(
            { strategy.makePayment<WeChatPayModel, PaymentServiceResponseModel>(WeChatPayModel(null, "18.00"))!!.invoiceNo },
            { strategy.makePayment<AlipayModel, PaymentServiceResponseModel>(AlipayModel(null, "18.00"))!!.invoiceNo }
        ).forEach { pay ->
            val first = pay()
            // the gateway no longer knows it: each query gets a fault
            gateway.invoices.remove(first)
            val before = polls(first)
            Thread.sleep(3000)
            // Every query now fails, yet over 3 s at most 3 more queries arrive, at most one a
            // second.
            assertTrue("${polls(first) - before} queries in 3 s", polls(first) - before <= 3)
            val second = pay()
            // Allows 500 ms for the first payment's polling to end once the second payment is
            // made.
            Thread.sleep(500)
            val stopped = polls(first)
            Thread.sleep(2500)
            // No further query for the first invoice in the next 2.5 s.
            assertEquals(stopped, polls(first))
            assertTrue(polls(second) > 0)
        }
    }

    @Test
    fun strategyHandsEachModelToTheFirstServiceThatApplies() {
        // "12.50" comes back as the double 12.5, compared with zero tolerance.
        val ecr = strategy.makePayment<ECRPaymentBuildRequest, ECRPaymentBuildResponse>(ECRPaymentBuildRequest("12.50"))!!
        assertEquals(12.5, ecr.amount, 0.0)
        waitUntil(10) { paymentServer.payRequests.any { it.get("orderNo").asString == ecr.orderNo } }
        // Answers NG so that this order's payment ends.
        paymentServer.answer(ecr.orderNo, """{"result":"NG"}""")
        // single also checks that exactly one pay request carries this order number.
        assertEquals("ecr", paymentServer.payRequests.single { it.get("orderNo").asString == ecr.orderNo }.get("type").asString)
        // An ECR payment creates no invoice on the gateway.
        assertTrue(gateway.invoices.isEmpty())

        val unknown = object : IPaymentBuildRequestModel {}
        // A model that no service accepts makes makePayment return null.
        assertNull(strategy.makePayment<IPaymentBuildRequestModel, IPaymentBuildResponseModel>(unknown))
    }

    @Test
    fun noAmountOrNoGatewayBuildsNothing() {
        // With no amount nothing is built, and the gateway gets no invoice.
        assertNull(strategy.makePayment<WeChatPayModel, PaymentServiceResponseModel>(WeChatPayModel(null, null)))
        assertNull(strategy.makePayment<AlipayModel, PaymentServiceResponseModel>(AlipayModel(null, null)))
        assertTrue(gateway.invoices.isEmpty())

        // With the gateway closed, a payment that has an amount also gives null; tearDown then
        // closes it a second time.
        gateway.close()
        assertNull(strategy.makePayment<WeChatPayModel, PaymentServiceResponseModel>(WeChatPayModel(null, "18.00")))
        assertNull(strategy.makePayment<AlipayModel, PaymentServiceResponseModel>(AlipayModel(null, "18.00")))
    }
}
