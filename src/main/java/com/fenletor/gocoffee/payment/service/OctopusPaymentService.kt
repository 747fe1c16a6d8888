/*
 * Runs card payments by starting one background polling thread per order and reporting each
 * outcome to a listener. build() stops any earlier thread, creates an order number from
 * System.nanoTime and starts a PaymentListeningThread. That thread calls query() again and again
 * until the payment succeeds, an error ends the loop, a response is null or the service has been
 * garbage collected. query() lets only one pay request run at a time through an AtomicBoolean
 * lock, and sends it no sooner than 2000 ms after the previous response. When polling ends,
 * interrupt() reports success, or sends cancel requests if the retry window had opened.
 */
package com.fenletor.gocoffee.payment.service

import android.os.SystemClock
import com.orhanobut.logger.Logger
import com.fenletor.gocoffee.network.OctopusInterface
import com.fenletor.gocoffee.network.OctopusPayRequest
import com.fenletor.gocoffee.network.WebService
import com.fenletor.gocoffee.other.LabelManager
import com.fenletor.gocoffee.payment.model.OctopusPaymentBuildRequest
import com.fenletor.gocoffee.payment.model.OctopusPaymentBuildResponse
import com.fenletor.gocoffee.payment.model.OctopusPaymentQueryRequest
import com.fenletor.gocoffee.payment.model.OctopusPaymentQueryResponse
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The listener is held only through a WeakReference, so the caller must keep its own strong
 * reference, or no callbacks arrive.
 */
class OctopusPaymentService(listener: Listener): PaymentService<OctopusPaymentBuildRequest, OctopusPaymentBuildResponse, OctopusPaymentQueryRequest, OctopusPaymentQueryResponse>() {
    /**
     * Callbacks run on the polling thread, or on whatever thread calls interrupt() (build() does
     * so for the previous order), not on the main thread.
     */
    interface Listener {
        fun onOctopusPaymentSuccessful(orderNo: String, cardBalance: String, amountPaid: String)
        fun onOctopusPaymentFailed(orderNo: String, message: String, willRetry: Boolean)
        fun shouldRetryOctopus(orderNo: String): Boolean
    }
    companion object {
        /**
         * One proxy, shared by every instance and polling thread, for both pay and cancel calls.
         */
        internal val octopus = WebService.payments.create(OctopusInterface::class.java)
    }
    /**
     * Maps a response code string to a label key; message(...) fills in the card number and code.
     */
    enum class Error(val code: String) {
        ERROR_100016("100016"),
        ERROR_100017("100017"),
        ERROR_100019("100019"),
        ERROR_100020("100020"),
        ERROR_100021("100021"),
        ERROR_100022("100022"),
        ERROR_100024("100024"),
        ERROR_100032("100032"),
        ERROR_100034("100034"),
        ERROR_100035("100035"),
        ERROR_100048("100048"),
        ERROR_100049("100049"),
        ERROR_NOT_SAME_CARD("notsamecard"),
        ERROR_OTHERS("others");

        /**
         * Picks the retry or final key, looks it up in LabelManager.shared and fills in the
         * placeholders. For example, ERROR_100016 with retry false gives the readCard.message text
         * with "100016" in place of [ERROR_CODE]. With retry true, 100048 and 100049 fall to the
         * other.retryMessage key.
         */
        fun message(octopusNo: String, retry: Boolean) =
                (if (retry)
                    when(this) {
                        ERROR_100016,
                        ERROR_100017,
                        ERROR_100034 -> "service.payment.octopus.error.readCard.retryMessage"
                        ERROR_100022,
                        ERROR_100020,
                        ERROR_100032 -> "service.payment.octopus.error.presentCard.retryMessage"
                        ERROR_100019,
                        ERROR_100021,
                        ERROR_100024,
                        ERROR_100035 -> "service.payment.octopus.error.invalidCard.retryMessage"
                        ERROR_NOT_SAME_CARD -> "service.payment.octopus.error.notSameCard.retryMessage"
                        else -> "service.payment.octopus.error.other.retryMessage"
                    }
                else when(this) {
                    ERROR_100016,
                    ERROR_100017,
                    ERROR_100034 -> "service.payment.octopus.error.readCard.message"
                    ERROR_100019,
                    ERROR_100021,
                    ERROR_100024,
                    ERROR_100035 -> "service.payment.octopus.error.invalidCard.message"
                    ERROR_100022,
                    ERROR_100020,
                    ERROR_100032,
                    ERROR_NOT_SAME_CARD -> "service.payment.octopus.error.failure.message"
                    ERROR_100048 -> "service.payment.octopus.error.insufficientValue.message"
                    ERROR_100049 -> "service.payment.octopus.error.storedValueExceedsLimit.message"
                    ERROR_OTHERS -> "service.payment.octopus.error.other.message"
                }).let {
                    LabelManager.shared[it]
                            .replace("[OCTOPUS_NO]", octopusNo)
                            .replace("[ERROR_CODE]", this.code)
                }

        private val retryMessage get() =
            when(this) {
                ERROR_100016,
                ERROR_100017,
                ERROR_100034 -> "service.payment.octopus.error.readCard.retryMessage"
                ERROR_100022,
                ERROR_100020,
                ERROR_100032 -> "service.payment.octopus.error.presentCard.retryMessage"
                ERROR_100019,
                ERROR_100021,
                ERROR_100024,
                ERROR_100035 -> "service.payment.octopus.error.invalidCard.retryMessage"
                ERROR_NOT_SAME_CARD -> "service.payment.octopus.error.notSameCard.retryMessage"
                else -> "service.payment.octopus.error.other.retryMessage"
            }

        /**
         * Returns the raw label key, not the looked-up text.
         */
        val message get() =
            when(this) {
                ERROR_100016,
                ERROR_100017,
                ERROR_100034 -> "service.payment.octopus.error.readCard.message"
                ERROR_100019,
                ERROR_100021,
                ERROR_100024,
                ERROR_100035 -> "service.payment.octopus.error.invalidCard.message"
                ERROR_100022,
                ERROR_100020,
                ERROR_100032,
                ERROR_NOT_SAME_CARD -> "service.payment.octopus.error.failure.message"
                ERROR_100048 -> "service.payment.octopus.error.insufficientValue.message"
                ERROR_100049 -> "service.payment.octopus.error.storedValueExceedsLimit.message"
                ERROR_OTHERS -> "service.payment.octopus.error.other.message"
            }

        companion object {
            /**
             * Any unmatched code, such as "999", becomes ERROR_OTHERS.
             */
            fun init(code: String) =
                    values().find { it.code == code } ?: ERROR_OTHERS
        }
    }

    /**
     * Holds the service weakly, so the loop stops without callbacks once the service is collected.
     */
    class PaymentListeningThread(octopusPaymentService: OctopusPaymentService, private val buildResponse: OctopusPaymentBuildResponse): Thread() {
        private var paidOff = false
        /**
         * Start of the 20000 ms retry window, reset by each ERROR_100022.
         */
        private var startTime = SystemClock.elapsedRealtime()
        private var retryLoopStarted = false
        private var didRetry = false
        /**
         * Replaces the Thread interrupt status that isInterrupted() reports; volatile because
         * build() sets it from another thread.
         */
        @Volatile private var interrupted = false
        /**
         * Source of the card balance and amount paid reported on success.
         */
        private var lastResponse: OctopusPaymentQueryResponse? = null

        private val paymentServiceWeakReference = WeakReference(octopusPaymentService)
        override fun run() {
            super.run()
            Logger.d("OctopusPaymentService Listening ${buildResponse.orderNo}")
            do {
                val paymentService = paymentServiceWeakReference.get() ?: break
                Logger.d("Query ${buildResponse.orderNo}")
                val response = paymentService.query(OctopusPaymentQueryRequest(buildResponse.orderNo, buildResponse.amount))
                val now = SystemClock.elapsedRealtime()
                lastResponse = response
                // A null response ends polling, with a final failure unless build() interrupted
                // this thread. interrupt() then still cancels if the retry loop had started.
                if (response == null && !isInterrupted) paymentService.listenerWeakReference.get()?.onOctopusPaymentFailed(buildResponse.orderNo, Error.ERROR_OTHERS.message("", false), false)
                val responseModel = response ?: break
                if (responseModel.isSuccess) {
                    paidOff = true
                    break
                }
                // The code comes from the response's note field (see query()).
                val error = Error.init(responseModel.code)
                // stays null when no failure is reported to the listener
                var shouldRetryMoreAfterFail: Boolean? = null
                // 100022 opens or restarts the retry window. 100034 keeps polling, with a retry
                // notice each time. 100048 ends with a final failure. ERROR_OTHERS ends polling
                // and reports a failure only once the window has opened.
                val shouldKeepLooping = when (error) {
                    Error.ERROR_100022 -> {
                        retryLoopStarted = true
                        startTime = now
                        shouldRetryMoreAfterFail = true
                        true
                    }
                    Error.ERROR_100034 -> {
                        didRetry = true
                        shouldRetryMoreAfterFail = true
                        true
                    }
                    Error.ERROR_100048 -> {
                        shouldRetryMoreAfterFail = false
                        false
                    }
                    Error.ERROR_OTHERS -> {
                        if (retryLoopStarted) {
                            shouldRetryMoreAfterFail = false
                        }
                        false
                    }
                    else -> {
                        // Example: the window opened at 0 ms; an ERROR_100016 at 15000 ms keeps
                        // looping with willRetry true, and one at 21000 ms ends it with the final
                        // message.
                        val shouldRetry = retryLoopStarted && now - startTime < 20000
                        val listenerWantsRetry = when (error) {
                            Error.ERROR_100032 -> {
                                if (retryLoopStarted || didRetry) { // keep retrying only until the timeout
                                    shouldRetryMoreAfterFail = shouldRetry
                                    false
                                } else {
                                    // Before any 100022 or 100034, the listener alone decides on
                                    // retrying and no failure is reported; a missing listener
                                    // gives false, which ends polling.
                                    paymentService.listenerWeakReference.get()?.shouldRetryOctopus(buildResponse.orderNo) ?: false
                                }
                            }
                            else -> {
                                shouldRetryMoreAfterFail = shouldRetry
                                false
                            }
                        }
                        shouldRetry || listenerWantsRetry
                    }
                }
                // willRetry decides whether the retry or the final label text is used.
                shouldRetryMoreAfterFail?.let { willRetry ->
                    paymentService.listenerWeakReference.get()?.onOctopusPaymentFailed(buildResponse.orderNo,
                            error.message(responseModel.cardId, willRetry),
                            willRetry)
                }
            } while (shouldKeepLooping)
            // interrupt() runs the success or cancel handling. It is skipped when build() already
            // interrupted this thread, so that handling is not repeated, unless the payment
            // succeeded after that.
            if (!isInterrupted || paidOff) {
                interrupt()
            }
        }

        override fun isInterrupted() = interrupted
        /**
         * Called from build() on the caller's thread or at the end of run(), so the success or
         * cancel work runs on that thread.
         */
        override fun interrupt() {
            interrupted = true
            Logger.d("OctopusPaymentService Listening ${buildResponse.orderNo} interrupt")
            paymentServiceWeakReference.get()?.let { paymentService ->
                if (paidOff) {
                    // Missing balance or amount values are reported as empty strings.
                    paymentService.listenerWeakReference.get()?.onOctopusPaymentSuccessful(buildResponse.orderNo, lastResponse?.cardBalance ?: "", lastResponse?.amountPaid ?: "")
                }
                else {
                    if (retryLoopStarted) {
                        // cancel the incomplete transaction, retrying until the request goes through
                        while (true) {
                            try {
                                // Any call that returns without throwing ends the loop, whatever
                                // its body.
                                octopus.payCancelIncomp().execute().body()
                                break
                            } catch (e: Exception) {
                                Logger.e("Unexpected Exception", e)
                                // a pause before the next try, so a server that is down is not flooded
                                try { Thread.sleep(2000L) } catch (ignore: InterruptedException) {}
                            }
                        }
                    }
                }
            }
            // Sets the real interrupt status, which wakes a sleep in query() so that the pending
            // query returns null.
            super.interrupt()
        }
    }
    /**
     * At most one polling thread per service; build() replaces it.
     */
    private var listeningThread: PaymentListeningThread? = null
    private val listenerWeakReference = WeakReference(listener)
    override val buildRequestModelClass get() = OctopusPaymentBuildRequest::class.java

    override val queryRequestModelClass get() = OctopusPaymentQueryRequest::class.java
    /**
     * An earlier thread is interrupted first, which may block here while its cancel loop runs.
     */
    protected override fun build(model: OctopusPaymentBuildRequest): OctopusPaymentBuildResponse?  {
        listeningThread?.let {
            if (!it.isInterrupted) {
                it.interrupt()
            }
            listeningThread = null
        }

        return try {
            // Each order number is the nanoTime value as a decimal string.
            val orderNo = System.nanoTime().toString()
            val buildResponse = OctopusPaymentBuildResponse(orderNo, model.amount.toDouble())
            listeningThread = PaymentListeningThread(this, buildResponse)
            listeningThread?.start()
            buildResponse
        } catch (ignore: Exception) {
            null
        }
    }

    /**
     * Set at construction, so a first query within 2000 ms of that also waits.
     */
    private var lastResponseTime = SystemClock.elapsedRealtime()
    private val lock = AtomicBoolean(false)
    protected override fun query(model: OctopusPaymentQueryRequest): OctopusPaymentQueryResponse? {
        // wait for a running request to finish, then take the lock, which serializes pay requests
        // across threads; build() interrupting the wait ends this query
        while (!lock.compareAndSet(false, true)) {
            try { Thread.sleep(2000L) } catch (ignore: InterruptedException) { return null }
        }
        return try {
            // Makes sure there are at least 2000 ms between the previous response and this
            // request.
            if (SystemClock.elapsedRealtime() - lastResponseTime < 2000) {
                Thread.sleep(2000L)
            }
            // The lock is released before parsing. A result equal to "OK" means success, and note
            // carries the code for Error.init.
            octopus.pay(OctopusPayRequest(orderNo = model.orderNo, realTotal = model.amount)).execute().body().let { response ->
                lastResponseTime = SystemClock.elapsedRealtime()
                lock.set(false)
                Logger.d("${model.orderNo} $response")
                response?.let {
                    OctopusPaymentQueryResponse(isSuccess = it.result.equals("OK"), code = it.note, cardId = it.cardId, cardBalance = it.cardBalance, amountPaid = it.payAmount)
                }
            }
        } catch (ignore: Exception) {
            // Any exception releases the lock and returns null, which ends polling.
            lock.set(false)
            null
        }
    }
}
