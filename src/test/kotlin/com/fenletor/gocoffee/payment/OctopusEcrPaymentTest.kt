/*
 * Tests what OctopusPaymentService and ECRPaymentService, run through PaymentStrategy, report to
 * their listener as a payment server answers their /api/pay queries. The listener turns each
 * callback into a short string on a blocking queue, so tests read reports in order with next.
 * shouldRetryOctopus answers come from a queue each test fills in advance. Cases: success, Octopus
 * failures that retry within a time window or end at once, the cancel after a final failure and
 * its repeats when cancels fail, an interrupted wait for the query lock, ECR's single query, and
 * an unreachable server.
 */
package com.fenletor.gocoffee.payment

import com.fenletor.gocoffee.other.LabelManager
import com.fenletor.gocoffee.payment.model.ECRPaymentBuildRequest
import com.fenletor.gocoffee.payment.model.ECRPaymentBuildResponse
import com.fenletor.gocoffee.payment.model.OctopusPaymentBuildRequest
import com.fenletor.gocoffee.payment.model.OctopusPaymentBuildResponse
import com.fenletor.gocoffee.payment.service.ECRPaymentService
import com.fenletor.gocoffee.payment.service.OctopusPaymentService
import com.fenletor.gocoffee.crashesDuring
import com.fenletor.gocoffee.waitUntil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

import standins.PaymentServerStandIn

/** What the Octopus and ECR services report to their listener, which the program makes Barista. */
@RunWith(RobolectricTestRunner::class)
class OctopusEcrPaymentTest {
    /**
     * One server object shared by every test, so each test filters requests by order number and
     * compares cancel counts with their value at its own start.
     */
    private val server = PaymentServerStandIn.shared
    private val reports = LinkedBlockingQueue<String>()
    /**
     * Holds shouldRetryOctopus answers in order; removeFirst throws NoSuchElementException if the
     * service asks more often than the test filled in.
     */
    private val retryAnswers = ArrayDeque<Boolean>()
    private val listener = object : OctopusPaymentService.Listener, ECRPaymentService.Listener {
        override fun onOctopusPaymentSuccessful(orderNo: String, cardBalance: String, amountPaid: String) { reports.add("paid $cardBalance $amountPaid") }
        override fun onOctopusPaymentFailed(orderNo: String, message: String, willRetry: Boolean) { reports.add("failed $willRetry $message") }
        override fun shouldRetryOctopus(orderNo: String): Boolean = retryAnswers.removeFirst().also { reports.add("asked $it") }
        override fun onECRPaymentStatusBack(orderNo: String, isSuccess: Boolean) { reports.add("ecr $isSuccess") }
    }
    /**
     * The request type given to makePayment selects the service: Octopus requests produce Octopus
     * callbacks and ECR requests ECR ones.
     */
    private val strategy = PaymentStrategy(arrayOf(OctopusPaymentService(listener), ECRPaymentService(listener)))

    /**
     * Loads config/labels.json into the shared LabelManager, so failure messages in reports are
     * the configured texts rather than keys returned as they are.
     */
    init {
        val labels = Gson().fromJson<HashMap<String, HashMap<String, String>>>(File("config/labels.json").readText(),
            object : TypeToken<HashMap<String, HashMap<String, String>>>() {}.type)
        LabelManager.shared.read(labels)
    }

    private fun octopus() = strategy.makePayment<OctopusPaymentBuildRequest, OctopusPaymentBuildResponse>(OctopusPaymentBuildRequest("18.00"))!!.orderNo

    private fun requests(orderNo: String) = server.payRequests.count { it.get("orderNo").asString == orderNo }

    /**
     * Every reply carries card 12345678, pay amount 18.0 and balance 80.5; a success reports these
     * as paid 80.5 18.0, and failure messages quote the card number.
     */
    private fun reply(result: String, note: String = "") =
        """{"result":"$result","note":"$note","cardId":"12345678","payAmount":"18.0","cardBalance":"80.5"}"""

    /** Answers the order's next /api/pay request once it has come. */
    private fun answer(orderNo: String, result: String, note: String = "") {
        // One more than the order's requests so far, so the wait ends only after the answered
        // request was taken and the next report belongs to it.
        val count = requests(orderNo) + 1
        server.answer(orderNo, reply(result, note))
        waitUntil(15) { requests(orderNo) >= count }
    }

    /**
     * Returns null when 15 seconds pass without a report, which fails the assertion comparing it.
     */
    private fun next() = reports.poll(15, TimeUnit.SECONDS)

    @Test
    fun octopusPaidReportsBalanceAndAmount() {
        val orderNo = octopus()
        answer(orderNo, "OK")
        assertEquals("paid 80.5 18.0", next())
        val request = server.payRequests.single { it.get("orderNo").asString == orderNo }
        // realTotal goes out as a number, 18.0 from the 18.00 given, with type octopus.
        assertEquals(18.0, request.get("realTotal").asDouble, 0.0)
        assertEquals("octopus", request.get("type").asString)
    }

    @Test
    fun octopusRetryWindowThenFinalFailureCancelsTheIncompleteTransaction() {
        val cancels = server.cancelRequests.size
        val orderNo = octopus()
        // 100022 and 100020 each report willRetry true while the retry window lasts.
        answer(orderNo, "NG", "100022")
        assertEquals("failed true 请再次拍卡（八达通号码 12345678，错误 100022）", next())
        answer(orderNo, "NG", "100020")
        assertEquals("failed true 请再次拍卡（八达通号码 12345678，错误 100020）", next())
        // Moving the device clock 21 seconds ends the window: the same 100020 then reports
        // willRetry false with another message, and a cancel follows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
        answer(orderNo, "NG", "100020")
        assertEquals("failed false 交易未完成（八达通号码 12345678，错误 100020）", next())
        waitUntil(10) { server.cancelRequests.size > cancels }
        assertEquals("system", server.cancelRequests.last().get("cancelBy").asString)
    }

    @Test
    fun octopusCancelThatFailsIsTriedAgainAfterAPause() {
        val orderNo = octopus()
        answer(orderNo, "NG", "100022")
        next()
        // Cancels fail from before the final failure until this flag is cleared. One to four tries
        // in 3 s of real time means at least one try, with pauses between them.
        server.cancelsFail = true
        val cancels = server.cancelRequests.size
        answer(orderNo, "NG", "100048")
        next()
        Thread.sleep(3000)
        val failed = server.cancelRequests.size - cancels
        server.cancelsFail = false
        assertTrue("$failed tries in 3 s", failed in 1..4)
        waitUntil(5) { server.cancelRequests.size > cancels + failed }
    }

    @Test
    fun octopusOrderInterruptedWhileWaitingForTheLockEndsWithoutACrash() {
        val crashes = crashesDuring {
            val first = octopus()
            waitUntil(15) { requests(first) == 1 }
            // the first query holds the lock; the second waits for it and the third ends that wait
            val second = octopus()
            val third = octopus()
            // Answers are registered only after all three orders exist, so the first query is
            // still open when the third order starts.
            server.answer(first, reply("OK"))
            server.answer(third, reply("NG", "100048"))
            // the first's success is heard only when its interrupted request was not cut off
            assertEquals("failed false 余额不足，请使用其他付款方式（错误 100048）", next().let { if (it == "paid 80.5 18.0") next() else it })
            // The second order, whose wait the third ended, never queried the server.
            assertEquals(0, requests(second))
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun octopusInsufficientValueFailsAtOnceAndUnknownCodesAreOthers() {
        // 100048 ends the order at once with willRetry false. A code the service does not list,
        // 123456 after the retryable 100022, also ends it and is reported with the others message.
        val orderNo = octopus()
        answer(orderNo, "NG", "100048")
        assertEquals("failed false 余额不足，请使用其他付款方式（错误 100048）", next())

        val other = octopus()
        answer(other, "NG", "100022")
        next()
        answer(other, "NG", "123456")
        assertEquals("failed false 八达通错误（错误 others）", next())
    }

    @Test
    fun octopus100032AsksTheListenerBeforeAnyRetry() {
        // The listener says yes to the first 100032 and no to the second. No failure report comes
        // between them or after the no, and exactly two queries were made.
        retryAnswers.addAll(listOf(true, false))
        val orderNo = octopus()
        answer(orderNo, "NG", "100032")
        assertEquals("asked true", next())
        answer(orderNo, "NG", "100032")
        assertEquals("asked false", next())
        assertNull(reports.poll(3, TimeUnit.SECONDS))
        assertEquals(2, requests(orderNo))
    }

    @Test
    fun ecrQueriesOnceAndReportsTheResult() {
        // ECR sends one query per order: OK reports true and NG false with no second query.
        // realTotal 22.5 is parsed from 22.50.
        val paid = strategy.makePayment<ECRPaymentBuildRequest, ECRPaymentBuildResponse>(ECRPaymentBuildRequest("22.50"))!!
        answer(paid.orderNo, "OK")
        assertEquals("ecr true", next())
        assertEquals(22.5, server.payRequests.single { it.get("orderNo").asString == paid.orderNo }.get("realTotal").asDouble, 0.0)

        val declined = strategy.makePayment<ECRPaymentBuildRequest, ECRPaymentBuildResponse>(ECRPaymentBuildRequest("22.50"))!!
        answer(declined.orderNo, "NG")
        assertEquals("ecr false", next())
        assertEquals(1, requests(declined.orderNo))
    }

    @Test
    fun unreachablePaymentServerEndsBothWithAFailure() {
        var orders = listOf<String>()
        // While the server is down both orders fail: Octopus without retry and with the others
        // message, ECR with false. A set is compared because the two reports may arrive in either
        // order.
        server.whileDown {
            orders = listOf(octopus(), strategy.makePayment<ECRPaymentBuildRequest, ECRPaymentBuildResponse>(ECRPaymentBuildRequest("22.50"))!!.orderNo)
            assertEquals(setOf("failed false 八达通错误（错误 others）", "ecr false"), setOf(next(), next()))
        }
        // back up, it hears from neither again
        assertNull(reports.poll(3, TimeUnit.SECONDS))
        assertEquals(0, orders.sumOf { requests(it) })
    }
}
