/*
 * Takes an ECR payment order and reports whether it was paid. build() stops any earlier listening
 * thread, makes an order number locally, and returns it with the amount without contacting
 * anything. A PaymentListeningThread then makes one blocking pay call through the shared
 * ECRInterface client. It passes success or failure to the Listener on that background thread.
 */
package com.fenletor.gocoffee.payment.service

import com.orhanobut.logger.Logger
import com.fenletor.gocoffee.network.ECRInterface
import com.fenletor.gocoffee.network.ECRPayRequest
import com.fenletor.gocoffee.network.WebService
import com.fenletor.gocoffee.payment.model.ECRPaymentBuildRequest
import com.fenletor.gocoffee.payment.model.ECRPaymentBuildResponse
import com.fenletor.gocoffee.payment.model.ECRPaymentQueryRequest
import com.fenletor.gocoffee.payment.model.ECRPaymentQueryResponse

import java.lang.ref.WeakReference

class ECRPaymentService(listener: Listener) : PaymentService<ECRPaymentBuildRequest, ECRPaymentBuildResponse, ECRPaymentQueryRequest, ECRPaymentQueryResponse>() {
    override val buildRequestModelClass: Class<ECRPaymentBuildRequest> get() = ECRPaymentBuildRequest::class.java
    override val queryRequestModelClass: Class<ECRPaymentQueryRequest> get() = ECRPaymentQueryRequest::class.java

    /**
     * Held weakly, so a thread still running keeps no listener alive.
     */
    private val listenerWeakReference = WeakReference(listener)

    companion object {
        // Created once for the class from WebService.payments and shared by every instance.
        internal val ecr: ECRInterface = WebService.payments.create(ECRInterface::class.java)
    }

    /**
     * Makes a single pay call for the order and reports the outcome; unlike the Alipay thread, it
     * does not poll.
     */
    class PaymentListeningThread(ecrPaymentService: ECRPaymentService, private val buildResponse: ECRPaymentBuildResponse) : Thread() {
        private var interrupted = false
        private val paymentServiceWeakReference = WeakReference(ecrPaymentService)

        override fun run() {
            super.run()
            Logger.d("ECRPaymentService Listening ${buildResponse.orderNo}")

            paymentServiceWeakReference.get()?.let { service ->
                Logger.d("Query ${buildResponse.orderNo}")
                // The actual pay request is made only here, after build() has already returned the
                // order number.
                val response = service.query(ECRPaymentQueryRequest(buildResponse.orderNo, buildResponse.amount))
                Logger.d("End of Query ${response}")
                // a request that fails or has no answer reports a failure
                service.listenerWeakReference.get()?.onECRPaymentStatusBack(buildResponse.orderNo, response?.isSuccess ?: false)
            }

            // Marks a thread that finished on its own as interrupted, so a later build() skips
            // interrupting it.
            if (!interrupted) {
                this.interrupt()
            }
        }

        override fun interrupt() {
            interrupted = true
            Logger.d("ECRPaymentService Listening ${buildResponse.orderNo} interrupt")

            super.interrupt()
        }

        override fun isInterrupted(): Boolean {
            return interrupted
        }
    }
    private var listeningThread: PaymentListeningThread? = null

    /**
     * Returns at once with a locally made order; the payment outcome arrives later through
     * Listener.
     */
    override fun build(model: ECRPaymentBuildRequest): ECRPaymentBuildResponse? {
        listeningThread?.let {
            if (!it.isInterrupted) { // Interupt the current thread if still progressing
                it.interrupt()
            }

            listeningThread = null
        }

        // An exception while creating the order gives null instead of propagating.
        return try {
            val orderNo = System.nanoTime().toString()

            val buildResponse = ECRPaymentBuildResponse(orderNo, model.amount.toDouble())

            this.listeningThread = PaymentListeningThread(this, buildResponse)
            this.listeningThread?.start()

            buildResponse
        } catch (e: Exception) {
            null
        }
     }

    interface Listener {
        fun onECRPaymentStatusBack(orderNo: String, isSuccess: Boolean)
    }

    override fun query(model: ECRPaymentQueryRequest): ECRPaymentQueryResponse? {
        try {
            // The amount is sent as realTotal, and execute() blocks the calling thread until the
            // call ends.
            val response = ecr.pay(ECRPayRequest(realTotal = model.amount, orderNo = model.orderNo)).execute().body()
            Logger.d("${model.orderNo} $response")
            return if (response != null) {
                // Only a result of exactly "OK" counts as success; a missing body or an exception
                // gives null, which the listening thread reports as failure.
                ECRPaymentQueryResponse(response.result == "OK")
            } else {
                null
            }
        } catch (e: Exception) {
            // Do not log
        }
        return null
    }
}
