/*
 * Creates Alipay payments through a SOAP payment gateway and watches each one until it settles.
 * build() stops any earlier listening thread, sends the amount with a new invoice number, and
 * returns the QR code, invoice number and, on the PreCreateV2 path, a status. It then starts a
 * PaymentListeningThread that calls query() with that invoice number until the status leaves
 * "init", and tells the listener the new status. The service and the listener are held through
 * weak references, so a running thread keeps neither alive. Listener callbacks run on the
 * listening thread, not on the thread that called build().
 */
package com.fenletor.gocoffee.payment.service

import com.orhanobut.logger.Logger
import com.fenletor.gocoffee.BuildConfig
import com.fenletor.gocoffee.payment.interfaces.PaymentServiceListener
import com.fenletor.gocoffee.payment.model.AlipayModel
import com.fenletor.gocoffee.payment.model.PaymentServiceResponseModel

import java.io.InterruptedIOException
import java.lang.ref.WeakReference

import org.ksoap2.SoapEnvelope
import org.ksoap2.SoapFault
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

class AlipayPaymentService(listener: PaymentServiceListener) : PaymentService<AlipayModel, PaymentServiceResponseModel, AlipayModel, PaymentServiceResponseModel>() {
    override val buildRequestModelClass: Class<AlipayModel> get() = AlipayModel::class.java
    override val queryRequestModelClass: Class<AlipayModel> get() = AlipayModel::class.java

    /**
     * Held weakly so neither this service nor its thread keeps the listener alive; once it is
     * collected, status changes are simply not delivered.
     */
    private val listenerWeakReference = WeakReference(listener)

    /**
     * Polls query() with one invoice number until the gateway returns a status other than "init",
     * then reports that status once; it stops early when interrupted or when the service has been
     * garbage-collected.
     */
    class PaymentListeningThread(paymentService: AlipayPaymentService, private val model: AlipayModel) : Thread() {
        // Written by the thread that calls build() and read by this polling thread, so it is
        // volatile and the change is seen at the next loop check.
        @Volatile private var interrupted = false
        private val paymentServiceWeakReference = WeakReference(paymentService)

        override fun run() {
            super.run()
            Logger.d("AlipayPaymentService Listening ${model.invoiceNo}")

            var status: String? = "init"
            // ends once build() interrupts it for a new payment, or the service is collected
            while (status == "init" && !interrupted) {
                // The service is looked up again on each pass, so the loop holds no strong
                // reference to it between queries.
                val response = (paymentServiceWeakReference.get() ?: break).query(model)
                // A response with a null status also counts as pending, but it is queried again at
                // once without the pause below.
                status = response?.status ?: "init"
                // a failed query is tried again after a pause, so a failing gateway is not flooded
                if (response == null) try { Thread.sleep(2000L) } catch (ignore: InterruptedException) {}
                // Runs at most once per thread, because any status other than "init" also ends the
                // loop.
                if (status != "init" && model.invoiceNo != null) {
                    paymentServiceWeakReference.get()?.listenerWeakReference?.get()?.onPaymentStatusChanged(model.invoiceNo!!, status)
                }
            }

            // Marks a thread that finished on its own as interrupted, so isInterrupted() returns
            // true and a later build() skips interrupting it.
            if (!interrupted) {
                this.interrupt()
            }
        }

        // The flag is set before the Thread interrupt, so the loop still stops when the interrupt
        // only wakes the sleep whose InterruptedException is swallowed.
        override fun interrupt() {
            interrupted = true
            Logger.d("AlipayPaymentService Listening ${model.invoiceNo} interrupt")

            super.interrupt()
        }

        // Returns this class's own flag rather than the Thread interrupt status, which a caught
        // InterruptedException from sleep clears.
        override fun isInterrupted(): Boolean {
            return interrupted
        }
    }
    /**
     * Only the latest thread is tracked; build() replaces it, and it stays null when a build
     * fails.
     */
    private var listeningThread: PaymentListeningThread? = null

    /**
     * Stops polling for any earlier payment before starting a new one, so only the newest invoice
     * is reported to the listener.
     */
    override fun build(model: AlipayModel): PaymentServiceResponseModel? {
        listeningThread?.let {
            if (!it.isInterrupted) { // Interupt the current thread if still progressing
                it.interrupt()
            }

            listeningThread = null
        }

        // The "China" build flavor uses the PreCreateV2 operation and every other flavor uses PMS;
        // both are polled the same way through query().
        return when (BuildConfig.FLAVOR) {
            "China" -> {
                buildByPreCreateV2(model)
            }
            else -> {
                buildByPMS(model)
            }
        }
    }

    /**
     * Returns null when the amount is null, when the call fails or faults, or when the reply is
     * neither a SoapObject nor a SoapFault; the polling thread starts only after a good reply.
     */
    private fun buildByPreCreateV2(model: AlipayModel): PaymentServiceResponseModel? {
        model.amount?.let {
            val SOAP_ACTION = "http://tempuri.org/IService1/PreCreateV2"
            val OPERATION_NAME = "PreCreateV2"
            val WSDL_TARGET_NAMESPACE = "http://tempuri.org/"
            val SOAP_ADDRESS = "https://payment-gateway.example/Service1.svc"

            // Create request
            val request = SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME)
            val requestParent = SoapObject(WSDL_TARGET_NAMESPACE, "request")

            // Amount
            val amount = PropertyInfo().apply {
                namespace = "http://schemas.datacontract.org/2004/07/goPay"
                type = PropertyInfo.INTEGER_CLASS
                name = "Amount"
                // The amount is sent as a whole number of hundredths, rounded; for example 4.25
                // becomes 425.
                value = Math.round(it.toDouble() * 100).toInt()
            }
            requestParent.addProperty(amount)

            // InvoiceNo
            val invoiceNo = System.nanoTime().toString()
            val invoiceNoProperty = PropertyInfo().apply {
                namespace = "http://schemas.datacontract.org/2004/07/goPay"
                type = PropertyInfo.STRING_CLASS
                name = "InvoiceNo"
                value = invoiceNo
            }
            requestParent.addProperty(invoiceNoProperty)

            // ShopCode
            val shopCode = PropertyInfo().apply {
                namespace = "http://schemas.datacontract.org/2004/07/goPay"
                type = PropertyInfo.STRING_CLASS
                name = "ShopCode"
                value = "ExampleShop"
            }
            requestParent.addProperty(shopCode)

            // Type
            val type = PropertyInfo().apply {
                namespace = "http://schemas.datacontract.org/2004/07/goPay"
                type = PropertyInfo.STRING_CLASS
                name = "Type"
                value = "ALI_20"
            }
            requestParent.addProperty(type)

            request.addSoapObject(requestParent)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // With implicit types, ksoap2 leaves xsi:type attributes off the serialized
            // properties.
            envelope.implicitTypes = true
            envelope.setOutputSoapObject(request)

            // The timeout is in milliseconds, so 8 seconds.
            val httpTransportSE = HttpTransportSE(SOAP_ADDRESS, 8 * 1000)
            try {
                httpTransportSE.call(SOAP_ACTION, envelope)
                val responseObject = envelope.bodyIn

                if (responseObject is SoapObject) {
                    // A result that is not a SoapObject fails this cast and reaches the catch
                    // below, so the method returns null.
                    val response = responseObject.getProperty("PreCreateV2Result") as SoapObject

                    // QRCodeImage
                    val qrcode = response.getPrimitivePropertyAsString("QRCodeImage")

                    // Status
                    val status = response.getPrimitivePropertyAsString("Status")

                    // Polling needs only the invoice number, so this model carries no amount.
                    this.listeningThread = PaymentListeningThread(this, AlipayModel(invoiceNo, null))
                    this.listeningThread?.start()

                    return PaymentServiceResponseModel(invoiceNo, qrcode, status)
                } else if (responseObject is SoapFault ) {
                    // Thrown so that a SOAP fault is logged by the same catch as transport errors.
                    throw Exception(responseObject.message)
                }
            }
            catch (e: Exception) {
                Logger.e(e, "Payment Failed")
            }
        }


        return null
    }

    /**
     * Builds the same request as buildByPreCreateV2, but for the PMS operation, with no ShopCode
     * and a different Type value; this reply has no status, so an empty status is returned.
     */
    private fun buildByPMS(model: AlipayModel): PaymentServiceResponseModel? {
        model.amount?.let {
            val SOAP_ACTION = "http://tempuri.org/IService1/PMS"
            val OPERATION_NAME = "PMS"
            val WSDL_TARGET_NAMESPACE = "http://tempuri.org/"
            val SOAP_ADDRESS = "https://payment-gateway.example/Service1.svc"

            // Create request
            val request = SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME)
            val requestParent = SoapObject(WSDL_TARGET_NAMESPACE, "request")

            // Amount
            val amount = PropertyInfo().apply {
                namespace = "http://schemas.datacontract.org/2004/07/goPay"
                type = PropertyInfo.INTEGER_CLASS
                name = "Amount"
                value = Math.round(it.toDouble() * 100).toInt()
            }
            requestParent.addProperty(amount)

            // InvoiceNo
            val invoiceNo = System.nanoTime().toString()
            val invoiceNoProperty = PropertyInfo().apply {
                namespace = "http://schemas.datacontract.org/2004/07/goPay"
                type = PropertyInfo.STRING_CLASS
                name = "InvoiceNo"
                value = invoiceNo
            }
            requestParent.addProperty(invoiceNoProperty)

            // Type
            val type = PropertyInfo().apply {
                namespace = "http://schemas.datacontract.org/2004/07/goPay"
                type = PropertyInfo.STRING_CLASS
                name = "Type"
                value = "PMS_ALI"
            }
            requestParent.addProperty(type)

            request.addSoapObject(requestParent)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.implicitTypes = true
            envelope.setOutputSoapObject(request)

            val httpTransportSE = HttpTransportSE(SOAP_ADDRESS, 8 * 1000)
            try {
                httpTransportSE.call(SOAP_ACTION, envelope)
                val responseObject = envelope.bodyIn

                if (responseObject is SoapObject) {
                    val response = responseObject.getProperty("PMSResult") as SoapObject

                    // QRCodeImage
                    val qrcode = response.getPrimitivePropertyAsString("QRCodeImage")

                    this.listeningThread = PaymentListeningThread(this, AlipayModel(invoiceNo, null))
                    this.listeningThread?.start()

                    return PaymentServiceResponseModel(invoiceNo, qrcode, "")
                } else if (responseObject is SoapFault ) {
                    throw Exception(responseObject.message)
                }
            }
            catch (e: Exception) {
                Logger.e(e, "Payment Failed")
            }
        }


        return null
    }

    /**
     * Sends the invoice number to the PreCreateV2Result operation for both build paths and returns
     * its status with no QR code; returns null when the invoice number is null or the call fails.
     */
    override fun query(model: AlipayModel): PaymentServiceResponseModel? {
        model.invoiceNo?.let {
            val SOAP_ACTION = "http://tempuri.org/IService1/PreCreateV2Result"
            val OPERATION_NAME = "PreCreateV2Result"
            val WSDL_TARGET_NAMESPACE = "http://tempuri.org/"
            val SOAP_ADDRESS = "https://payment-gateway.example/Service1.svc"

            // Create request
            val request = SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME)

            // invoiceNo
            val invoiceNo = PropertyInfo().apply {
                namespace = WSDL_TARGET_NAMESPACE
                // Unlike the build requests, this parameter sits directly on the operation in the
                // service namespace, not inside a "request" object.
                type = PropertyInfo.STRING_CLASS
                name = "invoiceNo"
                value = it
            }
            request.addProperty(invoiceNo)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.implicitTypes = true
            envelope.setOutputSoapObject(request)

            val httpTransportSE = HttpTransportSE(SOAP_ADDRESS, 8 * 1000)
            try {
                httpTransportSE.call(SOAP_ACTION, envelope)
                val responseObject = envelope.bodyIn

                if (responseObject is SoapObject) {

                    // Status
                    val status = responseObject.getPrimitivePropertyAsString("PreCreateV2ResultResult")

                    return PaymentServiceResponseModel(it, null, status)
                } else if (responseObject is SoapFault ) {
                    throw Exception(responseObject.message)
                }
            }
            catch (e: InterruptedIOException) {
                // Do not log
            }
            catch (e: Exception) {
                Logger.e(e, "Query Payment Failed")
            }
        }

        return null
    }
}
