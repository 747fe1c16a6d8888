/*
 * Runs as an Android service that drives one coffee machine over a serial port and takes payment
 * for each drink chosen on it. On start it reads menu, port and label files from the Downloads
 * folder, then creates and starts the Machine; both steps are tasks on one background
 * HandlerThread, so they run in that order. A product press queues a task on the same thread that
 * requests WeChat Pay, Alipay and, in the HongKong flavor, Octopus and ECR payments, then blocks
 * on latches until a payment callback, a 60-second timeout or the end of an Octopus retry releases
 * it. The payment callbacks share the current order, the invoice-to-product map and the two
 * latches with that task, and report success or failure back to the Machine. Serial traffic is
 * parsed and posted on EventBus, which also carries the input, product and stop events the service
 * subscribes to.
 */
package com.fenletor.gocoffee.eversys.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.kevincheng.anserialport.SerialPortFinder
import com.orhanobut.logger.Logger
import com.fenletor.gocoffee.BuildConfig
import com.fenletor.gocoffee.eversys.core.Instructions
import com.fenletor.gocoffee.eversys.core.telegram.TelegramBuilder
import com.fenletor.gocoffee.eversys.core.telegram.TelegramFormatter
import com.fenletor.gocoffee.eversys.machine.Machine
import com.fenletor.gocoffee.model.Order
import com.fenletor.gocoffee.model.Product
import com.fenletor.gocoffee.other.LabelManager
import com.fenletor.gocoffee.payment.PaymentStrategy
import com.fenletor.gocoffee.payment.interfaces.IPaymentService
import com.fenletor.gocoffee.payment.interfaces.PaymentServiceListener
import com.fenletor.gocoffee.payment.model.AlipayModel
import com.fenletor.gocoffee.payment.model.ECRPaymentBuildRequest
import com.fenletor.gocoffee.payment.model.ECRPaymentBuildResponse
import com.fenletor.gocoffee.payment.model.OctopusPaymentBuildRequest
import com.fenletor.gocoffee.payment.model.OctopusPaymentBuildResponse
import com.fenletor.gocoffee.payment.model.PaymentServiceResponseModel
import com.fenletor.gocoffee.payment.model.WeChatPayModel
import com.fenletor.gocoffee.payment.service.AlipayPaymentService
import com.fenletor.gocoffee.payment.service.ECRPaymentService
import com.fenletor.gocoffee.payment.service.OctopusPaymentService
import com.fenletor.gocoffee.payment.service.WeChatPayPaymentService
import com.fenletor.gocoffee.utils.asHexStringBytesToHexString

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Barista : Service(), Machine.Listener, PaymentServiceListener, OctopusPaymentService.Listener,
    ECRPaymentService.Listener
{
    companion object
    {
        val TAG = "Barista"
        // Set true in onCreate and false in onDestroy, so other code can check whether the service
        // is alive without binding to it.
        var isRunning = false
    }

    // Runs readConfigs on the processing thread; the weak reference lets the service be collected
    // if the task outlives it, in which case the task does nothing.
    class ReadConfigsRunnable(barista: Barista) : Runnable
    {
        private val baristaWeakReference = WeakReference(barista)

        override fun run()
        {
            baristaWeakReference.get()?.readConfigs()
        }
    }

    class StartupMachinesRunnable(barista: Barista) : Runnable
    {
        private val baristaWeakReference = WeakReference(barista)

        override fun run()
        {
            baristaWeakReference.get()?.startup()
        }
    }

    // Carries the pressed product to startupAllPaymentMethod on the processing thread, holding the
    // service only weakly like the other runnables.
    class StartupAllPaymentMethodRunnable(
        barista: Barista,
        private val deviceName: String,
        private val product: Product
    ) : Runnable
    {
        private val baristaWeakReference = WeakReference(barista)

        override fun run()
        {
            baristaWeakReference.get()?.startupAllPaymentMethod(deviceName, product)
        }
    }

    private val processingThread = object : HandlerThread("Barista-ProcessingThread", Thread.MAX_PRIORITY) {
        // onDestroy interrupts an order's wait here to end it; the thread then ends without a crash
        override fun run() = try { super.run() } catch (ignore: InterruptedException) {}
    }
    private lateinit var machine: Machine
    private lateinit var processingHandler: Handler
    // Product key to Product, filled by readConfigs from menu.json; stays empty if the file is
    // missing or unreadable.
    private val menu = HashMap<String, Product>()
    // Holds one service per payment method; each service is given this Barista as its listener, so
    // all results arrive in the callbacks below.
    private val paymentStrategy = PaymentStrategy(
        arrayOf<IPaymentService>(
            WeChatPayPaymentService(this),
            AlipayPaymentService(this),
            OctopusPaymentService(this),
            ECRPaymentService(this)
        )
    )
    // Maps each invoice or order number returned by a payment service to the product key, so a
    // later payment callback can find which drink was paid for.
    private val orders = HashMap<String, String>()
    // Created only when an Octopus payment fails with a retry pending; the order task then waits
    // on it until Octopus finally succeeds or fails.
    private var promiseLock: CountDownLatch? = null
    // Released once by the first relevant payment callback for the current order; the order task
    // waits on it for up to 60 seconds.
    private var singleLock = CountDownLatch(1)
    // Created when the service object is constructed, so it is bound to that thread's looper and
    // the telegram logging runs there, not on the processing thread.
    private val loggingHandler = Handler()
    // Serial device name to open; replaced by the first line of port.txt when that file exists.
    private var defaultSerialPort: String = "ttyS3"
    // The order in progress; callbacks compare incoming numbers with its fields to tell current
    // payments from stale ones.
    private var order: Order = Order(null, null, null, null)

    // Event types carried on EventBus: Input events and StopService are consumed by this service,
    // while IncomingMessage and OutgoingMessage are posted by LoggingRunnable for subscribers
    // elsewhere.
    sealed class Event private constructor()
    {
        object StopService : Event()
        sealed class Input private constructor()
        {
            data class Telegram(val pie: String, val mi: String, val mp: String, val data: String?) :
                Event()

            data class DoProduct(val productKey: String) : Event()
        }

        data class IncomingMessage(val hexString: String) : Event()
        data class OutgoingMessage(val hexString: String) : Event()
    }

    override fun onCreate()
    {
        isRunning = true
        EventBus.getDefault().register(this)
    }

    override fun onBind(intent: Intent?): IBinder?
    {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        if (intent == null)
        {
            throw NoSuchElementException()
        }

        Toast.makeText(applicationContext, "Barista is at work", Toast.LENGTH_SHORT).show()
        Logger.d("Barista is at work")

        // Both tasks go to the same looper, so startup always sees the port name and menu that
        // readConfigs has already loaded.
        processingThread.start()
        processingHandler = Handler(processingThread.looper)
        processingHandler.post(ReadConfigsRunnable(this))
        processingHandler.post(StartupMachinesRunnable(this))

        return Service.START_NOT_STICKY
    }

    override fun onDestroy()
    {
        isRunning = false
        Toast.makeText(applicationContext, "Barista is off work", Toast.LENGTH_SHORT).show()
        Logger.d("Barista is off work")
        EventBus.getDefault().unregister(this)
        // Drops queued tasks first, then interrupts the thread so an order task blocked on a latch
        // ends, before the looper is quit.
        processingHandler.removeCallbacksAndMessages(null)
        processingThread.interrupt()
        processingThread.quit()
        this.loggingHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
        // startup stops the service before it creates a machine outside its fixed period
        if (::machine.isInitialized) machine.shutDown()
    }

    // Each of the three files is optional and read on its own; a missing file or a parse error is
    // only logged and leaves that setting at its default.
    @SuppressLint("SdCardPath")
    private fun readConfigs()
    {
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "menu.json"
        ).apply {
            if (exists())
            {
                Logger.d("menu exists")
                try
                {
                    BufferedReader(FileReader(this)).use { it.run {
                        //参数：传入Json数据以及结果类型
                        val type = object : TypeToken<List<Product>>() {}.type
                        val items = Gson().fromJson<List<Product>>(this, type)
                        // A later entry with the same key overwrites an earlier one.
                        items.forEach { menu[it.key] = it }
                        Logger.d(items.joinToString("\n") { it.toString() })
                        close()
                    } }
                }
                catch (e: Exception)
                {
                    Logger.e(e, "Unexpected Exception")
                }
            }
            else
            {
                Logger.d("menu isn't existing")
            }
        }

        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "port.txt"
        ).apply {
            if (exists())
            {
                Logger.d("portFile exists")
                try
                {
                    BufferedReader(FileReader(this)).use { it.run {
                        // Only the first line of the file is used.
                        defaultSerialPort = readLine() ?: ""
                        Logger.d("New Default Port: $defaultSerialPort")
                        close()
                    } }
                }
                catch (e: Exception)
                {
                    Logger.e(e, "Unexpected Exception")
                }
            }
            else
            {
                Logger.d("portFile isn't existing")
            }
        }

        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "labels.json"
        ).apply {
            if (exists())
            {
                try
                {
                    BufferedReader(FileReader(this)).use { it.run {
                        val type =
                            object : TypeToken<HashMap<String, HashMap<String, String>>>() {}.type
                        val labels = Gson().fromJson<HashMap<String, HashMap<String, String>>>(
                                this,
                                type
                            )
                        close()
                        // The parsed nested map goes to LabelManager unchanged.
                        LabelManager.shared.read(labels)
                    } }
                }
                catch (e: Exception)
                {
                    Logger.e(e, "Unexpected Exception")
                }
            }
        }
    }

    private fun startup()
    {
        // The service only runs within this fixed period (epoch seconds)
        val now = System.currentTimeMillis() / 1_000
        if ((1562557983 > now) || (1567152000 < now))
        {
            stopSelf()
            return
        }

        // The machine is created only if a device with exactly the configured name is found;
        // otherwise the service logs a warning, stops itself and returns before assigning machine.
        machine = Machine(
            Instructions.MachineModel.C2CAMEO,
            SerialPortFinder().devices.firstOrNull { it.name == defaultSerialPort }
                ?: run { Logger.w("No serial port $defaultSerialPort"); stopSelf(); return },
            this
        )
        machine.start()
    }

    class LoggingRunnable(
        private val bytes: ByteArray, private val isIncoming: Boolean
    ) : Runnable
    {
        override fun run()
        {
            val text = try {
                // Turns raw bytes into the telegram's text form; if parsing throws, the error is
                // logged with the bytes as hex and the event still goes out with the text "Invalid
                // Telegram".
                TelegramBuilder.instance.parse(bytes).raw
            } catch (e: Exception) {
                Logger.e(e, "Invalid Telegram ${bytes.asHexStringBytesToHexString()} ${TelegramFormatter.parse(bytes.asHexStringBytesToHexString())}")
                "Invalid Telegram"
            }

            if (isIncoming)
            {
                EventBus.getDefault().post(Event.IncomingMessage(text))
            }
            else if (!isIncoming)
            {
                EventBus.getDefault().post(Event.OutgoingMessage(text))
            }
        }
    }

    override fun onStatusChanged(deviceName: String, modulesStatus: String)
    {
    }

    override fun onDataReceived(deviceName: String, bytes: ByteArray)
    {
        loggingHandler?.post(LoggingRunnable(bytes, true))
    }

    override fun onDataSent(deviceName: String, bytes: ByteArray)
    {
        loggingHandler?.post(LoggingRunnable(bytes, false))
    }

    // An unknown product key stops the machine instead of starting a payment; a known one queues
    // the payment flow, so presses made during a payment wait behind the running one.
    override fun onProductPressed(deviceName: String, productKey: String)
    {
        val product = menu[productKey]
        if (product != null)
        {
            processingHandler.post(StartupAllPaymentMethodRunnable(this, deviceName, product))
        }
        else
        {
            machine.stop()
        }
    }

    // Runs on the processing thread and blocks it for the whole purchase. It waits for the waiting
    // screen, requests every payment method, records the returned numbers in orders and order,
    // shows the QR codes, then waits for a payment outcome. For example, if no callback arrives
    // within 60 seconds, singleLock still has count 1, so the task counts it down to 0, marks the
    // order handled and cancels the payments.
    private fun startupAllPaymentMethod(deviceName: String, product: Product)
    {
        // Clears any retry latch left from an earlier order so that only an Octopus failure during
        // this order can create one.
        promiseLock = null

        CountDownLatch(1).run {
            // The latch turns the machine's asynchronous screen callback into a blocking wait, so
            // payment requests start only after the screen is shown.
            machine.showWaitingScreen { countDown() }
            await()
        }

        val weChatPayResponse =
            paymentStrategy.makePayment<WeChatPayModel, PaymentServiceResponseModel>(WeChatPayModel(null, product.amount))
        val alipayResponse =
            paymentStrategy.makePayment<AlipayModel, PaymentServiceResponseModel>(AlipayModel(null, product.amount))

        // Octopus and ECR payments are only offered in the HongKong region
        val octopusPaymentBuildResponse: OctopusPaymentBuildResponse? = when (BuildConfig.FLAVOR)
        {
            "HongKong" ->
            {
                paymentStrategy.makePayment<OctopusPaymentBuildRequest, OctopusPaymentBuildResponse>(
                    OctopusPaymentBuildRequest(
                        product.amount
                    )
                )
            }

            else                         ->
            {
                null
            }
        }

        val ecrResponse: ECRPaymentBuildResponse? = when (BuildConfig.FLAVOR)
        {
            "HongKong" ->
            {
                paymentStrategy.makePayment<ECRPaymentBuildRequest, ECRPaymentBuildResponse>(
                    ECRPaymentBuildRequest(product.amount)
                )
            }

            else                         ->
            {
                null
            }
        }

        // A null response means that method could not be started; only when every method returns
        // null is the purchase reported as failed.
        if ((weChatPayResponse == null) && (alipayResponse == null) && (octopusPaymentBuildResponse == null) && (ecrResponse == null))
        {
            machine.submitPaymentsFailure()
        }
        else
        {
            weChatPayResponse?.let {
                orders[it.invoiceNo] = product.key
            }
            alipayResponse?.let {
                orders[it.invoiceNo] = product.key
            }
            octopusPaymentBuildResponse?.let {
                orders[it.orderNo] = product.key
            }
            ecrResponse?.let {
                orders[it.orderNo] = product.key
            }

            order = Order(weChatPayResponse?.invoiceNo, alipayResponse?.invoiceNo, octopusPaymentBuildResponse?.orderNo, ecrResponse?.orderNo)

            // A fresh latch is needed for each order, because the previous one is already at zero
            // and would not block.
            singleLock = CountDownLatch(1)

            CountDownLatch(1).run {
                machine.showPayments(
                    product.nameEN, when (BuildConfig.FLAVOR)
                    {
                        "China" -> product.nameCN
                        else -> product.nameTC
                    },
                    product.amount,
                    weChatPayResponse?.qrCodeContent,
                    alipayResponse?.qrCodeContent) { countDown() }
                await()
            }

            // The boolean result of await is ignored; the count checked below tells a release from
            // a timeout.
            singleLock.await(60, TimeUnit.SECONDS)
            Logger.d("First Released")
            if (singleLock.count > 0)
            {
                // Counting down here also makes shouldRetryOctopus return false, so no Octopus
                // retry starts after the timeout.
                singleLock.countDown()
                order.handled = true
                machine.cancelPayments()
            }
            else
            {
                if (promiseLock != null)
                {
                    Logger.d("Second Lock")
                }
                // Non-null only after an Octopus failure with willRetry, which also released
                // singleLock; the task then waits with no time limit for the final Octopus
                // outcome.
                promiseLock?.await()
                if (promiseLock != null)
                {
                    Logger.d("Second Released")
                }
            }
        }
    }

    // A WeChat Pay or Alipay invoice of the current order releases the waiting task. Status "30"
    // reports success for the product recorded under the invoice, and returns silently if none is
    // recorded; every other status calls paymentsFailed, whichever order the invoice belongs to.
    override fun onPaymentStatusChanged(invoiceNo: String, status: String)
    {
        Logger.d("New Status $status")
        if (invoiceNo == order.weChatPayOrderNo || invoiceNo == order.alipayOrderNo)
        {
            singleLock.countDown()
            order.handled = true
        }
        when (status)
        {
            "30" ->
            {
                val productKey = orders[invoiceNo] ?: return
                val productName = when (BuildConfig.FLAVOR)
                {
                    "China" -> menu[productKey]?.nameCN
                    else -> menu[productKey]?.nameTC
                }
                machine.paymentHasBeenSuccessfully(productKey, productName)
            }

            else                               ->
            {
                machine.paymentsFailed()
            }

        }
    }

    // Releases both latches only for the current Octopus order, but reports success to the machine
    // for any order number found in orders, using the card balance and amount from the reader.
    override fun onOctopusPaymentSuccessful(
        orderNo: String, cardBalance: String, amountPaid: String
    )
    {
        Logger.d("onOctopusPaymentSuccessful $orderNo")
        if (orderNo == order.octopusOrderNo) {
            promiseLock?.countDown()
            singleLock.countDown()
            order.handled = true
        }
        orders[orderNo]?.let {
            val productName = when (BuildConfig.FLAVOR)
            {
                "China" -> menu[it]?.nameCN
                else -> menu[it]?.nameTC
            }
            machine.paymentHasBeenSuccessfully(it, productName, cardBalance, amountPaid)
        }
    }

    override fun onOctopusPaymentFailed(orderNo: String, message: String, willRetry: Boolean)
    {
        if (orderNo == order.octopusOrderNo)
        {
            // The retry latch is assigned before singleLock is released, so when the order task
            // wakes it already sees the non-null latch and waits on it. A second retry failure
            // does not create another latch.
            if (willRetry && (promiseLock == null))
            {
                promiseLock = CountDownLatch(1)
                singleLock.countDown()
            }
            else if (!willRetry)
            {
                promiseLock?.countDown()
                singleLock.countDown()
                order.handled = true
            }
            // The machine shows the failure message whether or not a retry follows, but only for
            // the current Octopus order.
            machine.octopusPaymentFailure(message, willRetry)
        }
    }

    // Retrying is allowed only for the current Octopus order and only while singleLock has not yet
    // been released by another payment or by the timeout.
    override fun shouldRetryOctopus(orderNo: String): Boolean = orderNo == order.octopusOrderNo && singleLock.count > 0

    // A current ECR order releases the waiting task. Success is reported for any order number
    // known in orders, while failure is shown only for the current order when it is not yet
    // handled.
    override fun onECRPaymentStatusBack(orderNo: String, isSuccess: Boolean)
    {
        if (orderNo == order.ecrOrderNo) {
            singleLock.countDown()
        }
        Logger.d("orderNo: $orderNo isSuccess: $isSuccess")
        if (isSuccess)
        {
            val productKey = orders[orderNo] ?: return
            val productName =  when (BuildConfig.FLAVOR)
            {
                "China" -> menu[productKey]?.nameCN
                else -> menu[productKey]?.nameTC
            }
            machine.paymentHasBeenSuccessfully(productKey, productName)
        }
        else if (!isSuccess && (orderNo == order.ecrOrderNo) && !order.handled)
        {
            machine.paymentsFailed()
        }
    }

    // EventBus calls these handlers on the main thread; each forwards its event to the machine or
    // to the service.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Event.Input.Telegram)
    {
        machine.input(event.pie, event.mi, event.mp, event.data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Event.Input.DoProduct)
    {
        // The device name is left empty because this press comes from an event rather than from a
        // machine.
        this.onProductPressed("", event.productKey)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Event.StopService)
    {
        stopSelf()
    }
}
