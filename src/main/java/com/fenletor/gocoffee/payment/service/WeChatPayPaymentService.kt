/*
 * Creates a payment order on a SOAP gateway and then polls it in the background until its status
 * changes. build() turns the amount into whole cents and sends a PreCreateV2 call with an invoice
 * number taken from System.nanoTime(). It reads back the QR code image and status, then starts a
 * PaymentListeningThread for that invoice. The thread calls query() over and over; query() sends
 * the invoice number and wraps the returned status string. The thread reports the first status
 * other than "init" to the listener. The service holds the listener weakly and the thread holds
 * the service weakly, and each new build() stops the thread left by the previous one.
 */
package com.fenletor.gocoffee.payment.service

import com.orhanobut.logger.Logger
import com.fenletor.gocoffee.payment.interfaces.PaymentServiceListener
import com.fenletor.gocoffee.payment.model.PaymentServiceResponseModel
import com.fenletor.gocoffee.payment.model.WeChatPayModel

import java.io.InterruptedIOException
import java.lang.ref.WeakReference

import org.ksoap2.SoapEnvelope
import org.ksoap2.SoapFault
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Both the build and the query request types are WeChatPayModel, and both calls return
 * PaymentServiceResponseModel.
 */
class WeChatPayPaymentService(listener: PaymentServiceListener): PaymentService<WeChatPayModel, PaymentServiceResponseModel, WeChatPayModel, PaymentServiceResponseModel>() {
    override val buildRequestModelClass: Class<WeChatPayModel>
        get() = WeChatPayModel::class.java
    override val queryRequestModelClass: Class<WeChatPayModel>
        get() = WeChatPayModel::class.java

    /**
     * Held weakly, so the service does not keep the listener alive; once it is collected, status
     * changes found by the polling thread are dropped.
     */
    private val listenerWeakReference = WeakReference(listener)

    /**
     * The polling thread for the latest invoice. It is cleared at the start of every build() and
     * set again only when the gateway returns a result object.
     */
    private var listeningThread: PaymentListeningThread? = null

    /**
     * The previous thread is stopped even when the new order later fails. Returns null if the
     * amount is null, on a transport error or SOAP fault, or if the body is neither an object nor
     * a fault.
     */
    override fun build(model: WeChatPayModel): PaymentServiceResponseModel? {
        listeningThread?.let {
            // isInterrupted() reads the thread's own flag, so a thread that already left its loop,
            // and flagged itself, is not interrupted twice.
            if (!it.isInterrupted) {
                it.interrupt()
            }
            listeningThread = null
        }

        var paymentServiceResponseModel: PaymentServiceResponseModel? = null

        model.amount?.let { amount ->
            val invoiceNo = System.nanoTime().toString()
            val createRequest = SoapObject("http://tempuri.org/", "PreCreateV2").apply {
                val subRequest = SoapObject("http://tempuri.org/", "request").apply {
                    addProperty(PropertyInfo().apply {
                        namespace = "http://schemas.datacontract.org/2004/07/goPay"
                        type = PropertyInfo.INTEGER_CLASS
                        // For example, an amount of 12.35 gives 1234.9999999999998 after the
                        // double multiply; rounding sends 1235, where truncation would send 1234.
                        name = "Amount"
                        // amount in cents, rounded to avoid floating point truncation
                        value = Math.round(amount.toDouble() * 100).toInt()
                    })
                    addProperty(PropertyInfo().apply {
                        namespace = "http://schemas.datacontract.org/2004/07/goPay"
                        type = PropertyInfo.STRING_CLASS
                        name = "InvoiceNo"
                        value = invoiceNo
                    })
                    addProperty(PropertyInfo().apply {
                        namespace = "http://schemas.datacontract.org/2004/07/goPay"
                        type = PropertyInfo.STRING_CLASS
                        name = "ShopCode"
                        value = "Fenletor"
                    })
                    addProperty(PropertyInfo().apply {
                        namespace = "http://schemas.datacontract.org/2004/07/goPay"
                        type = PropertyInfo.STRING_CLASS
                        name = "Type"
                        value = "WX"
                    })
                }

                addSoapObject(subRequest)
            }

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // With implicitTypes set, ksoap2 writes no xsi:type attributes on the serialized
            // properties.
            envelope.implicitTypes = true
            envelope.setOutputSoapObject(createRequest)

            try {
                // The call blocks the calling thread until a response arrives or the 8000 ms
                // timeout passes, so build() returns only after the gateway answers.
                HttpTransportSE("https://payment-gateway.example/Service1.svc", 8000).call("http://tempuri.org/IService1/PreCreateV2", envelope)
                val bodyIn = envelope.bodyIn

                if (bodyIn is SoapObject) {
                    // If the result is not a SoapObject, the cast throws; the catch below turns
                    // that into a null return.
                    val rsp = bodyIn.getProperty("PreCreateV2Result") as SoapObject
                    val qrCodeImage = rsp.getPrimitivePropertyAsString("QRCodeImage")
                    val status = rsp.getPrimitivePropertyAsString("Status")
                    // The thread's model carries only the invoice number, which is the one field
                    // query() reads.
                    listeningThread = PaymentListeningThread(this, WeChatPayModel(invoiceNo = invoiceNo))
                    listeningThread?.start()
                    paymentServiceResponseModel = PaymentServiceResponseModel(invoiceNo, qrCodeImage, status)
                } else if (bodyIn is SoapFault) {
                    // Rethrown so that the fault is logged by the same catch and ends as a null
                    // return.
                    throw Exception(bodyIn.message)
                }
            } catch (e: Exception) {
                Logger.e(e, "Payment Failed")
                paymentServiceResponseModel = null
            }
        }

        return paymentServiceResponseModel
    }

    /**
     * Called repeatedly by the polling thread. Returns null if the model has no invoice number or
     * the call fails; otherwise it returns the invoice number and the raw status string.
     */
    override fun query(model: WeChatPayModel): PaymentServiceResponseModel? {
        var paymentServiceResponseModel: PaymentServiceResponseModel? = null

        model.invoiceNo?.let { invoiceNo ->
            val queryRequest = SoapObject("http://tempuri.org/", "PreCreateV2Result").apply {
                addProperty(PropertyInfo().apply {
                    namespace = "http://tempuri.org/"
                    type = PropertyInfo.STRING_CLASS
                    name = "invoiceNo"
                    value = invoiceNo
                })
            }

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.implicitTypes = true
            envelope.setOutputSoapObject(queryRequest)

            try {
                HttpTransportSE("https://payment-gateway.example/Service1.svc", 8000).call("http://tempuri.org/IService1/PreCreateV2Result", envelope)
                val bodyIn = envelope.bodyIn

                if (bodyIn is SoapObject) {
                    val rsp = bodyIn.getPrimitivePropertyAsString("PreCreateV2ResultResult")
                    paymentServiceResponseModel = PaymentServiceResponseModel(invoiceNo, status = rsp)
                } else if (bodyIn is SoapFault) {
                    throw Exception(bodyIn.message)
                }
            } catch (e: InterruptedIOException) {
                // timeouts are not logged
                paymentServiceResponseModel = null
            } catch (e: Exception) {
                Logger.e(e, "Query Payment Failed")
                paymentServiceResponseModel = null
            }
        }

        return paymentServiceResponseModel
    }

    /**
     * A nested rather than inner class: it reaches the service only through a weak reference, so a
     * running poll does not keep the service alive.
     */
    class PaymentListeningThread(paymentService: WeChatPayPaymentService, private val model: WeChatPayModel) : Thread() {
        private val paymentServiceWeakReference = WeakReference(paymentService)

        /**
         * Thread.sleep clears the built-in interrupt status when it throws, but this flag stays
         * set, so the loop test still sees the stop. It is volatile because build() writes it from
         * another thread.
         */
        @Volatile private var interrupted = false

        override fun run() {
            super.run()
            Logger.d("WeChatPayPaymentService Listening ${model.invoiceNo}")

            // "init" acts as the not-yet-decided marker; the loop runs only while the status still
            // equals it.
            var status = "init"

            // ends once build() interrupts it for a new payment, or the service is collected
            while (status == "init" && !interrupted) {
                val rsp = (paymentServiceWeakReference.get() ?: break).query(model)
                // A null status keeps the current one. A reply that is still "init" is followed by
                // the next query with no pause.
                rsp?.status?.let {s -> status = s}
                // a failed query is tried again after a pause, so a failing gateway is not flooded
                if (rsp == null) try { Thread.sleep(2000L) } catch (ignore: InterruptedException) {}
                // Runs at most once per thread, because a status other than "init" ends the loop
                // right after this notification.
                if (status != "init" && model.invoiceNo != null) {
                    paymentServiceWeakReference.get()?.listenerWeakReference?.get()
                            ?.onPaymentStatusChanged(
                                    model.invoiceNo!!,
                                    status)
                }
            }

            // After a normal exit, the thread flags itself, so the next build() sees it as
            // finished.
            if (!interrupted) {
                interrupt()
            }
        }

        /**
         * The flag is set before the base interrupt, so a sleep woken by it already sees the stop.
         */
        override fun interrupt() {
            interrupted = true
            Logger.d("WeChatPayPaymentService Listening ${model.invoiceNo} interrupt")
            super.interrupt()
        }

        override fun isInterrupted(): Boolean {
            return interrupted
        }
    }
}
