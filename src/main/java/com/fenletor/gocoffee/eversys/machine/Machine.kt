/*
 * Talks to a coffee machine over a serial port: it sends telegrams, draws screens on the machine's
 * display and polls module status once a second. Every outgoing exchange runs in turn on the
 * communication thread. A task builds a telegram, and awaitResponse registers a latch under the
 * packet number and blocks. Meanwhile the processing thread parses each incoming frame, stores
 * replies in results and counts the latch down. Public methods only post tasks, so screens,
 * payments, product runs and the status poll run in posting order, and a long task delays the next
 * poll. Decoded status and pressed product keys go to the listener, and start must come before
 * every other call.
 */
package com.fenletor.gocoffee.eversys.machine

import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.kevincheng.anserialport.AnSerialPort
import com.kevincheng.anserialport.Device
import com.orhanobut.logger.Logger
import com.fenletor.gocoffee.BuildConfig
import com.fenletor.gocoffee.eversys.core.Instructions
import com.fenletor.gocoffee.eversys.core.Instructions.CommandType
import com.fenletor.gocoffee.eversys.core.Instructions.TelegramPacketType
import com.fenletor.gocoffee.eversys.core.Instructions.VirtualModuleType
import com.fenletor.gocoffee.eversys.core.telegram.DataElement
import com.fenletor.gocoffee.eversys.core.telegram.ImageElement
import com.fenletor.gocoffee.eversys.core.telegram.LabelElement
import com.fenletor.gocoffee.eversys.core.telegram.QRCodeElement
import com.fenletor.gocoffee.eversys.core.telegram.Telegram
import com.fenletor.gocoffee.eversys.core.telegram.TelegramBuilder
import com.fenletor.gocoffee.other.LabelManager
import com.fenletor.gocoffee.utils.asHexStringBytesToHexString
import com.fenletor.gocoffee.utils.debug
import com.fenletor.gocoffee.utils.hexStringReflection
import com.fenletor.gocoffee.utils.toASCIIHexString
import com.fenletor.gocoffee.utils.toBinary
import com.fenletor.gocoffee.utils.utf8ToHexString
import java.io.File
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class Machine(val model: Instructions.MachineModel, private val device: Device, listener: Listener?): AnSerialPort.Listener {

    /**
     * onDataReceived and onDataSent are called on whatever thread AnSerialPort calls back on;
     * onStatusChanged and onProductPressed are called on the communication thread, from read.
     */
    interface Listener {

        fun onStatusChanged(deviceName: String, modulesStatus: String)

        /**
         * productKey is two uppercase hex digits taken from the first non-zero process byte of a
         * status reply, for example "0C".
         */
        fun onProductPressed(deviceName: String, productKey: String)

        /**
         * Receives the raw frame before it is parsed, so it also sees frames that later fail to
         * parse.
         */
        fun onDataReceived(deviceName: String, bytes: ByteArray)

        fun onDataSent(deviceName: String, bytes: ByteArray)

    }

    companion object {

        /**
         * Image file names for screen backgrounds; the code sends only the name, inside an
         * ImageElement.
         */
        private const val WAITING_CUSTOM_SCREEN_BACKGROUND = "waiting_background.jpg"
        private const val PAYMENT_CUSTOM_SCREEN_BACKGROUND_EN = "payment_background.jpg"
        private const val PAYMENT_CUSTOM_SCREEN_BACKGROUND_ZH = "payment_background_cn.jpg"
        private const val PAYMENT_SUCCESSFUL_CUSTOM_SCREEN_BACKGROUND = "successful_background.jpg"
        /**
         * Minimum gap in milliseconds between two custom screens, enforced in showCustomScreen.
         */
        private const val MAXIMUM_EXECUTE_INTERVAL = 1000
        /**
         * Table for turning hex text into bytes: the index of a character is its nibble value.
         */
        private const val NUMBER_HEX = "0123456789ABCDEF"
        /**
         * Build flavor; the value "China" selects the Chinese payment background and the wider
         * payment column layout.
         */
        private const val REGION = BuildConfig.FLAVOR

    }

    /**
     * Module specs for this model, possibly with null slots; slot i is paired with the i-th type
     * byte and action byte of a status reply.
     */
    private val modules = Instructions.getVirtualModulesSpec(model)

    /**
     * Opened by start; this Machine receives the port's open, read and write callbacks.
     */
    private val androidSerialPort = AnSerialPort(device.file, 115200, 1024, this)
    /**
     * Held weakly, so the Machine never keeps the listener alive; callbacks are skipped once the
     * listener has been collected.
     */
    private val listenerWeakReference = if (listener != null) WeakReference(listener) else null

    /**
     * Runs every outgoing exchange one at a time; its tasks block in awaitResponse and in
     * five-second screen waits.
     */
    private val communicationThread = object : HandlerThread("Machine-CommunicationThread", Process.THREAD_PRIORITY_BACKGROUND) {
        // shutDown interrupts a task's wait here to end it; the thread then ends without a crash
        override fun run() = try { super.run() } catch (ignore: InterruptedException) {}
    }
    /**
     * Assigned in start; posting anything before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var communicationHandler: Handler
    /**
     * Parses incoming frames away from the communication thread, so a reply can count down a latch
     * while that thread waits on it.
     */
    private val processingThread = HandlerThread("Machine-ProcessingThread", Process.THREAD_PRIORITY_BACKGROUND)
    private lateinit var processingHandler: Handler
    /**
     * Posted once when the port opens, then reposted by synchronize after each poll.
     */
    private val autoSynchronizeRunnable = AutoSynchronizeRunnable(this)

    // written by the communication thread and the processing thread
    private val results = ConcurrentHashMap<String, Telegram>()
    /**
     * Latches for outstanding telegrams, keyed by packet number and held weakly, so an entry left
     * behind keeps no latch alive.
     */
    private val gates = ConcurrentHashMap<String, WeakReference<CountDownLatch>>()

    /**
     * True while an out-of-service screen may still be sent; outOfService clears it, and a status
     * reply with no info messages sets it again.
     */
    private var shouldBlockScreen = true

    /**
     * Warning, stop and error code lists filled from GetInfoMessages replies.
     */
    private val warningMessages = InfoMessages("W", null)
    private val stopMessages = InfoMessages("S", null)
    private val errorMessages = InfoMessages("E", null)

    /**
     * Time of the last custom screen in elapsedRealtime milliseconds, which does not jump when the
     * wall clock changes.
     */
    private var lastShowedCustomScreen = SystemClock.elapsedRealtime()

    /**
     * Stays false until the boot screen is dismissed; read drops every telegram until then, so
     * module state and listener status updates begin only after boot.
     */
    private var synchronized = false

    // Machine state flags
    var isRunning = false
    /**
     * Flags decoded from the status byte in read; only haveInfoMessageSet drives behaviour, and
     * the others appear only in toString.
     */
    private var justReset = false
    private var haveRequestSet = false
    private var haveInfoMessageSet = false
    private var productDumpIsReady = false
    private var steamBoilerWaterAboveSensor = false
    
    /**
     * Threads and handlers must exist before the port opens, because onSuccessOpened posts to
     * communicationHandler; isRunning holds the result of open.
     */
    fun start() {
        communicationThread.start()
        communicationHandler = Handler(communicationThread.looper)
        processingThread.start()
        processingHandler = Handler(processingThread.looper)
        isRunning = androidSerialPort.open()
    }

    /**
     * Drops queued tasks, stops both loopers and closes the port; a HandlerThread cannot be
     * started twice, so a Machine is not restarted after this.
     */
    fun shutDown() {
        communicationHandler.removeCallbacksAndMessages(null)
        communicationThread.interrupt()
        communicationThread.quit()
        processingHandler.removeCallbacksAndMessages(null)
        processingThread.interrupt()
        processingThread.quit()
        androidSerialPort.close()
    }


    // region AnSerialPort.Listener
    override fun onSuccessOpened(device: File) {
        // Starts the status poll at once; the boot screen is queued 2000 ms later behind the
        // current poll and blocks polling while it shows.
        communicationHandler.post(autoSynchronizeRunnable)
        communicationHandler.postDelayed(ShowBootScreenRunnable(this), 2000)
    }

    override fun onFailOpen(device: File, status: AnSerialPort.Listener.Status) {
        Logger.w("Fail to open $device due to $status.")
    }

    override fun onDataReceived(bytes: ByteArray) {
        // Parsing is handed to the processing thread so this callback returns at once.
        processingHandler.post(ProcessingTelegramRunnable(this, bytes))
        listenerWeakReference?.get()?.onDataReceived(device.name, bytes)
    }

    override fun onDataSent(bytes: ByteArray) {
        listenerWeakReference?.get()?.onDataSent(device.name, bytes)
    }
    // endregion

    fun input(pie: String, mi: String, mp: String, data: String?) {
        // Sends a telegram built from raw header fields; userInput tries it up to three times on
        // the communication thread.
        communicationHandler.post(UserInputRunnable(pie, mi, mp, data, this))
    }

    /**
     * The label spans the full 800-wide row at x 0, y 347; completion runs on the communication
     * thread after the screen is acknowledged.
     */
    fun showWaitingScreen(completion: (() -> Unit)?) {
        val elements = arrayOf<DataElement>(
            ImageElement(WAITING_CUSTOM_SCREEN_BACKGROUND),
            LabelElement(LabelManager.shared["service.buildPayments.waiting.message"].utf8ToHexString(), 800, 40, 0, 347, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER)
        )
        communicationHandler.post(ShowCustomScreenRunnable(this, elements, completion))
    }

    /**
     * Builds the payment screen: a background, both product names, the formatted amount, and one
     * column per payment code, each holding a QR code or a not-available label when the code is
     * null.
     */
    fun showPayments(productNameEN: String, productNameCN: String, amount: String, weChatPay: String?, alipay: String?, completion: (() -> Unit)?) {
        // The QR codes sit at y 313, so their vertical centre is 313 + 75 = 388.
        val qrSize = 150

        val background = when (REGION) {
            "China" -> PAYMENT_CUSTOM_SCREEN_BACKGROUND_ZH
            else -> PAYMENT_CUSTOM_SCREEN_BACKGROUND_EN
        }

        val elements = mutableListOf<DataElement>(
            ImageElement(background),
            LabelElement(productNameCN.utf8ToHexString(), 700, 38, 50, 68, 22, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER),
            LabelElement(productNameEN.toASCIIHexString(), 700, 30, 50, 110, 18, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER),
            LabelElement("$ ${DecimalFormat("#,##0.00").format(amount.toDouble())}".toASCIIHexString(), 800, 48, 0, 201, 32, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER)
        )

        // Layout of the payment columns
        var x = when (REGION) {
            "China" -> 105
            else -> 50
        }
        val width = when (REGION) {
            "China" -> 240
            else -> 160
        }
        val height = when (REGION) {
            "China" -> 36
            else -> 28
        }
        val fontSize = when (REGION) {
            "China" -> 18
            else -> 10
        }

        // Default region: x 50 and width 160 give a centre of 130, so the first QR's left edge is
        // 130 - 75 = 55.
        var qrCenterX = x + width / 2

        if (weChatPay != null) {
            elements.add(QRCodeElement(weChatPay.toASCIIHexString(), qrSize, qrCenterX - (qrSize / 2), 313))
        } else {
            // The label is inset 16 on each side and centred on y 388, the QR centre: with height
            // 28 its top is at 374.
            elements.add(LabelElement(LabelManager.shared["service.payment.notAvailable.message"].utf8ToHexString(), width - 32, height, x + 16, 388 - (height / 2), fontSize, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER))
        }

        // The second column is placed from the width alone, not from the first x: in the default
        // region it starts at 230, its centre is 310 and its QR's left edge is 235.
        x = width + 50 + 20
        qrCenterX = x + width / 2

        if (alipay != null) {
            elements.add(QRCodeElement(alipay.toASCIIHexString(), qrSize, qrCenterX - (qrSize / 2), 313))
        } else {
            elements.add(LabelElement(LabelManager.shared["service.payment.notAvailable.message"].utf8ToHexString(), width - 32, height, x + 16, 388 - (height / 2), fontSize, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER))
        }

        communicationHandler.post(ShowCustomScreenRunnable(this, elements.toTypedArray(), completion))
    }

    fun submitPaymentsFailure() {
        // Both tasks go to the same looper, so the stop has been acknowledged before the failure
        // screen is sent.
        communicationHandler.post(StopAllRunningProcesses(this))
        communicationHandler.post(ShowSubmitPaymentsFailure(this))
    }

    fun cancelPayments() {
        communicationHandler.post(StopAllRunningProcesses(this))
        communicationHandler.post(ShowPaymentsAreTimeoutRunnable(this))
    }

    fun octopusPaymentFailure(message: String, willRetry: Boolean) {
        // With willRetry the screen stays up; otherwise running processes are stopped and the
        // screen is dismissed after five seconds.
        communicationHandler.post(ShowOctopusPaymentFailureRunnable(this, message, willRetry))
    }

    fun paymentHasBeenSuccessfully(productKey: String, productName: String?, cardBalance: String? = null, amountPaid: String? = null) {
        // After the success screen the product is started and followed on the communication thread
        // until it ends, so later tasks and the status poll wait.
        communicationHandler.post(ShowPaidSuccessfullyRunnable(this, productKey, productName, cardBalance, amountPaid))
    }

    fun paymentsFailed() {
        communicationHandler.post(ShowPaymentsFailureRunnable(this))
    }

    fun doProductByKey(productKey: String) {
        // Starts a product with no payment screen first; the run still ends with the result
        // screens of doProductOfDisplay.
        communicationHandler.post(DoProductByKeyRunnable(this, productKey))
    }

    fun stop() {
        communicationHandler.post(StopAllRunningProcesses(this))
    }

    /**
     * Converts hex text to bytes two characters at a time: "1A" gives (1 shl 4) or 10 = 26; an odd
     * trailing character is dropped by the halved length.
     */
    private fun input(telegram: Telegram) {
        // Convert the hex string output into raw bytes
        val data = telegram.output.toUpperCase().toCharArray()
        val bytes = ByteArray(telegram.output.length / 2)
        for (i in bytes.indices) {
            bytes[i] = ((NUMBER_HEX.indexOf((("" + data[i * 2] + data[i * 2 + 1]).toUpperCase().toCharArray()[0])) shl 4) or (NUMBER_HEX.indexOf((("" + data[i * 2] + data[i * 2 + 1]).toUpperCase().toCharArray()[1])))).toByte()
        }
        androidSerialPort.sendBytes(bytes)
    }

    /**
     * Sends a telegram and blocks up to one second for its answers. A command needs one countDown,
     * the ACK. A request needs two, the ACK and the reply, both coming from preProcessing. Any
     * other packet type gets a latch of zero, which returns at once. A count above zero on the
     * returned latch means the wait timed out.
     */
    private fun awaitResponse(telegram: Telegram): CountDownLatch {
        val count = when (telegram.pie) {
            TelegramPacketType.COMMAND.hex -> 1
            TelegramPacketType.REQUEST.hex -> 2
            else -> { Logger.w("Invalid Telegram ?????? ${telegram.raw}"); 0 }
        }
        val latch = CountDownLatch(count)
        // An earlier result under the same number is removed first, so a stale reply cannot be
        // read as the answer to this send.
        results.remove(telegram.pn)
        // The gate is registered before the bytes go out, so even an instant reply finds it; the
        // local latch keeps the weak reference alive through the wait.
        gates[telegram.pn] = WeakReference(latch)
        input(telegram)
        latch.await(1, TimeUnit.SECONDS)
        // Removed after the wait, so a late ACK falls into the removal branch of releaseLock.
        gates.remove(telegram.pn)
        return latch
    }

    /**
     * Runs on the processing thread. An ACK releases the sender. A reply to one of the four Get
     * commands is stored and then releases the sender. Anything else, and any frame that fails to
     * parse, is only logged.
     */
    private fun preProcessing(bytes: ByteArray) {
        try {
            val telegram = TelegramBuilder.instance.parse(bytes)
            when (TelegramPacketType.init(telegram.pie)) {
                TelegramPacketType.ACK -> {
                    releaseLock(telegram.pn)
                    return
                }

                TelegramPacketType.COMMAND -> {
                    when (CommandType.init(telegram.mi)) {

                        CommandType.GetInfoMessages,
                        CommandType.GetStatus,
                        CommandType.GetBlockedScreenState,
                        CommandType.GetRequests -> {
                            // Stored before the release, so the waiting thread finds the result as
                            // soon as await returns.
                            results[telegram.pn] = telegram
                            releaseLock(telegram.pn)
                            return
                        }

                        else -> {}
                    }
                }

                else -> {}
            }
            Logger.d("TODO: NOT YET SUPPORT $telegram")
        } catch (exception: Exception) {
            Logger.e(exception, "Invalid Telegram: " + bytes.asHexStringBytesToHexString())
        }
    }

    /**
     * countDown returns Unit, so the elvis branch runs only when no gate is registered or its
     * latch was collected, and then the entry is dropped.
     */
    private fun releaseLock(pn: String) {
        gates[pn]?.get()?.countDown() ?: gates.remove(pn)
    }

    /**
     * Decodes status and info-message replies. It runs on the communication thread after
     * awaitResponse and ignores all input until synchronized is set.
     */
    private fun read(telegram: Telegram) {
        if (!synchronized) return
        when (TelegramPacketType.init(telegram.pie)) {
            TelegramPacketType.COMMAND -> {
                when (CommandType.init(telegram.mi)) {
                    CommandType.GetStatus -> {
                        val data = telegram.data.toUpperCase().toCharArray()
                        val bytes = ByteArray(telegram.data.length / 2)
                        for (i in bytes.indices) {
                            bytes[i] = ((NUMBER_HEX.indexOf((("" + data[i * 2] + data[i * 2 + 1]).toUpperCase().toCharArray()[0])) shl 4) or (NUMBER_HEX.indexOf((("" + data[i * 2] + data[i * 2 + 1]).toUpperCase().toCharArray()[1])))).toByte()
                        }
                        // Reply layout: byte 0 holds flags, bytes 1 to 5 module types, 6 to 10
                        // actions and 13 to 18 processes; bytes 11 and 12 are not read.
                        val statusBytes = bytes.copyOfRange(0, 1).first()
                        val types = bytes.copyOfRange(1, 6)
                        val actions = bytes.copyOfRange(6, 11)
                        val processes = bytes.copyOfRange(13, 19)

                        // first throws NoSuchElementException when the model has no coffee module;
                        // the previous values are kept so a change can be detected after the
                        // update.
                        val coffeeModule = modules.filterNotNull().first { it.type == VirtualModuleType.COFFEE }
                        val prevAction = coffeeModule.action
                        val prevStatus = coffeeModule.status
                        val prevProcess = coffeeModule.process

                        // Flags are read by position in the output of toBinary, after the empty
                        // strings from split are removed; position 7 is the last of eight
                        // characters, and positions 0, 2 and 4 are not read.
                        val statusByteBinaryString = statusBytes.toBinary.split("").filter { it.isNotEmpty() }.toTypedArray()
                        justReset =  Integer.parseInt(statusByteBinaryString[7]) == 1
                        haveRequestSet = Integer.parseInt(statusByteBinaryString[6]) == 1
                        haveInfoMessageSet = Integer.parseInt(statusByteBinaryString[5]) == 1
                        productDumpIsReady = Integer.parseInt(statusByteBinaryString[3]) == 1
                        steamBoilerWaterAboveSensor = Integer.parseInt(statusByteBinaryString[1]) == 1
                        Log.d("MACHINESTATUS", this.toString())

                        // With messages pending they are fetched at once, which re-enters read;
                        // otherwise all three lists are cleared and the out-of-service screen is
                        // armed again.
                        if(haveInfoMessageSet) getInfoMessages() else {
                            warningMessages.update(listOf())
                            stopMessages.update(listOf())
                            errorMessages.update(listOf())
                            shouldBlockScreen = true
                        }

                        // Module i takes type byte i and action byte i, so these ranges cover at
                        // most five modules.
                        modules.forEachIndexed { index, module ->
                            module?.update(types[index], actions[index])
                        }

                        // Takes the first non-zero process byte as two hex digits, or "00" when
                        // none is set.
                        val productKeyByte = processes.find { String.format("%02X", it) != "00" }
                        val productKey = if (productKeyByte != null) String.format("%02X", productKeyByte) else "00"

                        // Fires only on the poll where the action, status or process of the coffee
                        // module changed into idle and requested with a usable status, so a key
                        // held across several polls is reported once.
                        if (prevAction != coffeeModule.action || prevStatus != coffeeModule.status || prevProcess != coffeeModule.process) {
                            if (coffeeModule.action == ModuleStatus.Action.Idle && coffeeModule.status != ModuleStatus.Status.NotReady && coffeeModule.status != ModuleStatus.Status.Undef && coffeeModule.process == ModuleProcess.Requested && productKey != "00") {
                                listenerWeakReference?.get()?.onProductPressed(device.name, productKey)
                            }
                        }

                        val modulesStatus = "${modules.map { if (it != null) "${it.type}[${it.action} ${it.status} ${it.process}]" else "[Not Available]" }.joinToString()} PRODUCT KEY: $productKey"
                        listenerWeakReference?.get()?.onStatusChanged(device.name, modulesStatus)
                        Log.d("MODULES", modulesStatus)
                        // Logs each byte as eight binary digits; takeLast(8) drops the sign
                        // extension of negative bytes and padStart fills short ones: 5 gives
                        // "00000101", -1 gives "11111111".
                        Log.d("MODULESRAWDATA",bytes.joinToString(separator = ","){Integer.toBinaryString(it.toInt()).takeLast(8).padStart(8,'0')})
                        Log.d("NEWLINE", " ")
                        return
                    }

                    CommandType.GetInfoMessages -> {
                        // dl is the data's byte count, low byte first as the parser reads it; a
                        // payload is read only when it exceeds 3.
                        if(telegram.dl.hexStringReflection(2).toInt(16) > 3){
                            val data = telegram.data.toUpperCase().toCharArray()
                            val bytes = ByteArray(telegram.data.length / 2)
                            for (i in bytes.indices) {
                                bytes[i] = ((NUMBER_HEX.indexOf((("" + data[i * 2] + data[i * 2 + 1]).toUpperCase().toCharArray()[0])) shl 4) or (NUMBER_HEX.indexOf((("" + data[i * 2] + data[i * 2 + 1]).toUpperCase().toCharArray()[1])))).toByte()
                            }

                            // Each block is a count byte followed by that many message codes
                            var index = 0
                            var senderIndex = 0
                            // Example: bytes 02 11 12 00 01 30 give warnings [17, 18], then an
                            // empty stop block that leaves the stop list unchanged, then errors
                            // [48]; blocks past the third are ignored.
                            while (index < bytes.size) {
                                // Formatting and then parsing turns the signed byte into 0 to 255,
                                // so 0xFF counts as 255, not -1.
                                var length = Integer.parseInt(String.format("%02X", bytes[index]), 16)
                                if(length > 0){
                                    val codes = (0 until length).map { Integer.parseInt(String.format("%02X", bytes[index + it + 1]), 16) }
                                    when(senderIndex){
                                        0 -> warningMessages.update(codes)
                                        1 -> stopMessages.update(codes)
                                        2 -> errorMessages.update(codes)
                                    }
                                    // Adds the count byte itself, so index moves past the whole
                                    // block.
                                    length++
                                } else {
                                    length = 1
                                }
                                index += length
                                senderIndex++
                            }
                        }

                        // Sends the out-of-service screen only when a stop or error list that
                        // InfoMessages flags as latest is non-empty; outOfService clears
                        // shouldBlockScreen, so it is not sent again until a status with no
                        // messages re-arms it.
                        if(shouldBlockScreen &&
                            ((stopMessages.latest && stopMessages.value.isNotEmpty()) ||
                            (errorMessages.latest && errorMessages.value.isNotEmpty()))){
                            outOfService()
                        }
                        Log.d("INFOMESSAGES", "WarningMessages:${this.warningMessages}, StopMessages:${this.stopMessages}, ErrorMessages:${this.errorMessages}")
                        return
                    }

                    else -> {}
                }
            }
            else -> {}
        }
        Logger.d("TODO: NOT YET SUPPORT $telegram")
    }

    /**
     * Up to three tries: a timeout retries, while a reply or an exception ends the loop; the check
     * at the top stops it after the third timeout.
     */
    private fun userInput(pie: String, mi: String, mp: String, data: String?) {
        var i = 3
        do {
            if (i == 0) break
            try {
                val telegram = TelegramBuilder.instance.pie(pie).mi(mi).mp(mp).data(data).build()
                val latch = awaitResponse(telegram)
                if (latch.count != 0L) {
                    Logger.d("Timeout")
                } else {
                    // Only replies to the four Get commands are stored, so for other commands the
                    // response is null and is only logged.
                    val response = results[telegram.pn]
                    Logger.d("Response: ${response}\nData in telegram: ${response?.data}")
                    break
                }
            } catch (exception: Exception) {
                Logger.e("Unexpected Exception", exception)
                break
            }
            i--
        } while (true)
    }

    /**
     * The completion runs on the communication thread, so its five-second wait blocks every queued
     * task, the status poll included.
     */
    private fun showBootScreen() {
        val elements = arrayOf<DataElement>(ImageElement("boot_screen.jpg"))
        showCustomScreen(elements) {
            // The latch is never counted down; await acts as a five-second sleep that shutDown can
            // interrupt.
            val latch = CountDownLatch(1)
            latch.await(5L, TimeUnit.SECONDS)
            dismissBootScreen()
        }
    }

    /**
     * Lets read accept status replies only once the boot screen is gone.
     */
    private fun dismissBootScreen() {
        dismissCustomScreen {
            synchronized = true
        }
    }

    /**
     * Sent with mp "0100" and resent until acknowledged, with no retry limit. If the last screen
     * was shown less than 1000 ms ago, the full 1000 ms is slept, not just the remainder. The
     * timestamp is taken after completion, so a completion's own wait counts toward the gap.
     */
    private fun showCustomScreen(elements: Array<DataElement>, completion: (() -> Unit)? = null) {
        if (SystemClock.elapsedRealtime() - lastShowedCustomScreen < MAXIMUM_EXECUTE_INTERVAL) Thread.sleep(MAXIMUM_EXECUTE_INTERVAL.toLong())
        do {
            val latch = awaitResponse(TelegramBuilder.instance.mp("0100").data(elements).buildAs(CommandType.CustomScreen))
            if (latch.count == 0L) break
        } while (true)
        completion?.invoke()
        lastShowedCustomScreen = SystemClock.elapsedRealtime()
    }

    /**
     * mp "0000" clears the screen; it is resent until acknowledged and does not touch the
     * timestamp used for the gap.
     */
    private fun dismissCustomScreen(completion: (() -> Unit)? = null) {
        do {
            val latch = awaitResponse(TelegramBuilder.instance.mp("0000").buildAs(CommandType.CustomScreen))
            if (latch.count == 0L) break
        } while (true)
        completion?.invoke()
    }

    /**
     * One poll: request status, decode any reply, then queue the next poll 1000 ms after this one
     * finishes, so polls never overlap and the interval stretches with the time spent in read.
     */
    private fun synchronize() {
        val telegram = TelegramBuilder.instance.buildAs(CommandType.GetStatus)
        awaitResponse(telegram)
        results[telegram.pn]?.let { read(it) } ?: Logger.d("No Response")
        communicationHandler.postDelayed(autoSynchronizeRunnable, 1000L)
    }

    /**
     * Repeats until a reply arrives; return inside the inline let leaves the method, not just the
     * lambda. It is called from read, so reading this reply nests inside the status read.
     */
    private fun getInfoMessages(){
        do{
            val telegram = TelegramBuilder.instance.buildAs(CommandType.GetInfoMessages)
            awaitResponse(telegram)
            results[telegram.pn]?.let { read(it); return } ?: Logger.d("No Response")
        }while (true)
    }

    /**
     * Shows the screen, waits five seconds inside the completion, then dismisses it.
     */
    private fun showSubmitPaymentsFailure() {
        val elements = arrayOf<DataElement>(
            ImageElement("failed_background.jpg"),
            LabelElement(LabelManager.shared["service.transaction.cancel.title"].utf8ToHexString(), 400, 40, 0, 347, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER),
            LabelElement(LabelManager.shared["service.transaction.cancel.message"].utf8ToHexString(), 399, 40, 401, 277, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER)
        )
        showCustomScreen(elements) {
            val latch = CountDownLatch(1)
            latch.await(5L, TimeUnit.SECONDS)
            dismissCustomScreen()
        }
    }

    private fun showPaymentsAreTimeout() {
        val elements = arrayOf<DataElement>(
            ImageElement("failed_background.jpg"),
            LabelElement(LabelManager.shared["service.payments.timeout.title"].utf8ToHexString(), 400, 40, 0, 347, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER),
            LabelElement(LabelManager.shared["service.payments.timeout.message"].utf8ToHexString(), 399, 40, 401, 277, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER)
        )
        showCustomScreen(elements) {
            val latch = CountDownLatch(1)
            latch.await(5L, TimeUnit.SECONDS)
            dismissCustomScreen()
        }
    }

    private fun showOctopusPaymentFailure(message: String, willRetry: Boolean) {
        val title = when {
            willRetry -> LabelManager.shared["service.payment.octopus.retry.title"]
            else -> LabelManager.shared["service.payment.octopus.cancel.title"]
        }
        // Label height grows with the number of message lines
        val fontSize = when {
            // Example: "a\nb\nc" has two newlines, so count reaches 3 and the value passed as
            // label height is 120.
            message.contains("\n") -> {
                val buffer = StringBuffer(message)
                var count = 1
                for (i in 0 until buffer.length) {
                    if (buffer[i] == '\n')
                        count++
                }
                40 * count
            }
            else -> 40
        }
        val elements = arrayOf<DataElement>(
            ImageElement("octopus_failed_background.jpg"),
            LabelElement(title.utf8ToHexString(), 400, fontSize, 0, 347, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER),
            LabelElement(message.utf8ToHexString(), 399, fontSize, 401, 347, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER)
        )
        // With willRetry the screen stays up and nothing is stopped; otherwise processes are
        // stopped before the five-second wait and the dismiss.
        when {
            willRetry -> showCustomScreen(elements, null)
            else -> showCustomScreen(elements) {
                stopAllRunningProcesses()
                val latch = CountDownLatch(1)
                latch.await(5L, TimeUnit.SECONDS)
                dismissCustomScreen()
            }
        }
    }

    private fun showPaymentsFailure() {
        val elements = arrayOf<DataElement>(
            ImageElement("failed_background.jpg"),
            LabelElement(LabelManager.shared["service.payments.error.title"].utf8ToHexString(), 400, 40, 0, 347, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER),
            LabelElement(LabelManager.shared["service.payments.error.message"].utf8ToHexString(), 399, 40, 401, 277, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER)
        )
        showCustomScreen(elements) {
            // Processes are stopped while the failure screen is still up, before the five-second
            // wait.
            stopAllRunningProcesses()
            val latch = CountDownLatch(1)
            latch.await(5L, TimeUnit.SECONDS)
            dismissCustomScreen()
        }
    }

    /**
     * When both card balance and amount paid are given, the title and message move up to y 282 to
     * leave room for the amount line at 454 and the balance at 510; a product name goes at y 205
     * in the right half.
     */
    private fun showPaidSuccessfully(productKey: String, productName: String?, cardBalance: String?, amountPaid: String?) {
        val elements = when {
            cardBalance != null && amountPaid != null -> mutableListOf<DataElement>(
                ImageElement("octopus_successful_background.jpg"),
                LabelElement(LabelManager.shared["service.payment.paidSuccessfully.title"].utf8ToHexString(), 400, 40, 0, 282, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER),
                LabelElement(LabelManager.shared["service.payment.paidSuccessfully.message"].utf8ToHexString(), 399, 40, 401, 282, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER)
            )
            else -> mutableListOf<DataElement>(
                ImageElement(PAYMENT_SUCCESSFUL_CUSTOM_SCREEN_BACKGROUND),
                LabelElement(LabelManager.shared["service.payment.paidSuccessfully.title"].utf8ToHexString(), 400, 40, 0, 347, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER),
                LabelElement(LabelManager.shared["service.payment.paidSuccessfully.message"].utf8ToHexString(), 399, 40, 401, 277, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER)
            )
        }

        productName?.let {
            elements.add(LabelElement(it.utf8ToHexString(), 400, 28, 401, 205, 18, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER))
        }

        amountPaid?.let {
            elements.add(LabelElement((LabelManager.shared["service.payment.octopus.amountPaid.title"] + amountPaid).utf8ToHexString(), 800, 40, 0, 454, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER))
        }

        cardBalance?.let {
            elements.add(LabelElement((LabelManager.shared["service.payment.octopus.cardBalance.title"] + cardBalance).utf8ToHexString(), 800, 40, 0, 510, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER))
        }

        // No completion is given, so the screen stays up while the product runs;
        // doProductOfDisplay replaces or dismisses it.
        showCustomScreen(elements.toTypedArray())
        doProductOfDisplay(productKey)
    }

    /**
     * Sends the product until acknowledged, then polls status about every second. It first waits
     * until the coffee module reports Started. It then waits until the module reports Ending,
     * which shows a success screen for five seconds, or returns to Ready, which just clears the
     * screen. Module state changes only if synchronized is true, because read returns early
     * otherwise.
     */
    private fun doProductOfDisplay(productKey: String) {
        Logger.d("Do Product $productKey")
        do {
            val latch = awaitResponse(TelegramBuilder.instance.data(productKey).buildAs(CommandType.DoProductOfDisplay))
            if (latch.count == 0L) break
        } while (true)

        var hasStartWorking = false
        do {
            val telegram = TelegramBuilder.instance.buildAs(CommandType.GetStatus)
            awaitResponse(telegram)
            results[telegram.pn]?.let { read(it) } ?: Logger.d("Try Again")

            val module = modules.filterNotNull().first { it.type == VirtualModuleType.COFFEE }
            // Ending or Ready is checked only after an earlier poll saw Started, so the Ready
            // state before brewing does not end the loop.
            if (hasStartWorking) {
                if (module.action == ModuleStatus.Action.Ending) {
                    val elements = arrayOf<DataElement>(
                        ImageElement(PAYMENT_SUCCESSFUL_CUSTOM_SCREEN_BACKGROUND),
                        LabelElement(LabelManager.shared["service.doProduct.successfully.title"].utf8ToHexString(), 400, 40, 0, 347, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER),
                        LabelElement(LabelManager.shared["service.doProduct.successfully.message"].utf8ToHexString(), 399, 40, 401, 277, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER)
                    )
                    showCustomScreen(elements)
                    val latch = CountDownLatch(1)
                    latch.await(5L, TimeUnit.SECONDS)
                    dismissCustomScreen()
                    break
                } else if (module.status == ModuleStatus.Status.Ready) {
                    Logger.d("Failed")
                    dismissCustomScreen()
                    break
                }
            } else {
                hasStartWorking = module.action == ModuleStatus.Action.Started
            }

            // Each round takes one second of sleep plus up to one second inside awaitResponse.
            Thread.sleep(1000L)
        } while (true)
    }

    /**
     * Sends Stop with mp "0000" until it is acknowledged.
     */
    private fun stopAllRunningProcesses() {
        do {
            val latch = awaitResponse(TelegramBuilder.instance.mp("0000").buildAs(CommandType.Stop))
            if (latch.count == 0L) break
        } while (true)
    }

    /**
     * Sends blocked-screen mode with the out-of-service image until acknowledged, then disarms
     * shouldBlockScreen so later info-message reads do not send it again.
     */
    private fun outOfService() {
        val elements = arrayOf<DataElement>(ImageElement("out_of_service.jpg"))
        do {
            val latch = awaitResponse(TelegramBuilder.instance.mp("0100").data(elements).buildAs(CommandType.BlockedScreenMode))
            if (latch.count == 0L) break
        } while (true)
        shouldBlockScreen = false
        Logger.d("Out Of Service")
    }

    /**
     * Asks for the blocked-screen state until a reply arrives; continue in a do-while jumps to the
     * always-true condition and so retries. Mode "0000" is sent only while shouldBlockScreen is
     * set and the state is neither Idle nor Undef.
     */
    private fun unblockScreen(){
        do{
            val telegram = TelegramBuilder.instance.buildAs(CommandType.GetBlockedScreenState)
            awaitResponse(telegram)
            val telegramResponse = results[telegram.pn]
            if (telegramResponse == null) {
                Logger.d("No Response")
                continue
            }
            val blockedScreenState = Instructions.BlockedScreenState.init(telegramResponse.data)
            if(shouldBlockScreen && blockedScreenState != Instructions.BlockedScreenState.Idle && blockedScreenState != Instructions.BlockedScreenState.Undef){
                do {
                    val latch = awaitResponse(TelegramBuilder.instance.mp("0000").buildAs(CommandType.BlockedScreenMode))
                    if (latch.count == 0L) break
                } while (true)
            }
            break
        }while(true)
    }

    /**
     * Flag summary written to the log on each status read.
     */
    override fun toString(): String {
        return "[JustReset ${justReset.debug}] " +
                "[HaveRequestSet ${haveRequestSet.debug}] " +
                "[HaveInfoMessageSet ${haveInfoMessageSet.debug}] " +
                "[ProductDumpIsReady ${productDumpIsReady.debug}] " +
                "[SteamBoilerWaterAboveSensor ${steamBoilerWaterAboveSensor.debug}]"
    }

    /**
     * Each of these Runnables holds its Machine weakly, so a queued task does nothing once the
     * Machine has been collected.
     */
    class UserInputRunnable(private val pie: String, private val mi: String, private val mp: String, private val data: String?, machine: Machine) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.userInput(pie, mi, mp, data)
        }
    }

    class StopAllRunningProcesses(machine: Machine) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.stopAllRunningProcesses()
        }
    }

    class DoProductByKeyRunnable(machine: Machine, private val productKey: String) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.doProductOfDisplay(productKey)
        }
    }

    class ShowBootScreenRunnable(machine: Machine) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.showBootScreen()
        }
    }

    class DismissBootScreenRunnable(machine: Machine) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.dismissBootScreen()
        }
    }

    /**
     * The completion runs on the communication thread once the screen has been acknowledged.
     */
    class ShowCustomScreenRunnable(machine: Machine, private val elements: Array<DataElement>, private val completion: (() -> Unit)?) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.showCustomScreen(elements, completion)
        }
    }

    class ShowSubmitPaymentsFailure(machine: Machine) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.showSubmitPaymentsFailure()
        }
    }

    class ShowPaymentsAreTimeoutRunnable(machine: Machine) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.showPaymentsAreTimeout()
        }
    }

    class ShowOctopusPaymentFailureRunnable(machine: Machine, private val message: String, private val willRetry: Boolean) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.showOctopusPaymentFailure(message, willRetry)
        }
    }

    class ShowPaidSuccessfullyRunnable(machine: Machine, private val productKey: String, private val productName: String?, private val cardBalance: String?, private val amountPaid: String?) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.showPaidSuccessfully(productKey, productName, cardBalance, amountPaid)
        }
    }

    class ShowPaymentsFailureRunnable(machine: Machine) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.showPaymentsFailure()
        }
    }

    /**
     * Posted by onSuccessOpened and then reposted by synchronize at the end of each poll.
     */
    class AutoSynchronizeRunnable(machine: Machine) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.synchronize()
        }
    }

    /**
     * Posted by onDataReceived onto the processing thread with the frame it carries.
     */
    class ProcessingTelegramRunnable(machine: Machine, private val bytes: ByteArray) : Runnable {
        private val machineWeakReference = WeakReference(machine)
        override fun run() {
            machineWeakReference.get()?.preProcessing(bytes)
        }
    }

}
