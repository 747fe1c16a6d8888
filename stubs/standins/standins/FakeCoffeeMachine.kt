/*
 * Stand-in for the Eversys coffee machine, a device that is not rebuilt here: it sits on the
 * other end of a pseudo-terminal pair that Debian's socat makes, and answers the telegrams that
 * GoCoffee sends, as the machine does, so that the app's own Machine and AnSerialPort run for
 * real. It speaks the project's telegram format through the project's codec.
 *
 * Every COMMAND is acknowledged (ACK, same PN). GetStatus, GetInfoMessages and
 * GetBlockedScreenState requests get an ACK, then a COMMAND reply with the same PN and MI and
 * the data. Each telegram is written on its own, with a short pause, since the app parses each
 * read as one telegram. Tests can make it report a product pressed, stop or error messages, and
 * it runs a product after DoProductOfDisplay (Started, then Ending). What it received is kept.
 */
package standins

import com.fenletor.gocoffee.eversys.core.Instructions.CommandType
import com.fenletor.gocoffee.eversys.core.Instructions.TelegramPacketType
import com.fenletor.gocoffee.eversys.core.telegram.Telegram
import com.fenletor.gocoffee.utils.CRC
import com.fenletor.gocoffee.utils.asHexStringToBytes
import com.fenletor.gocoffee.utils.hexStringReflection

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

class FakeCoffeeMachine : AutoCloseable {
    /** A custom or blocked screen as the machine got it. */
    class Screen(val command: CommandType, val mp: String, val images: List<String>, val labels: List<String>, val qrCodes: List<String>)

    private val folder: File = Files.createTempDirectory("gocoffee-pty").toFile()
    /** The node that the app opens. */
    val appEnd = File(folder, "ttyS3")
    private val machineEnd = File(folder, "machine")
    private val socat = ProcessBuilder("socat", "pty,rawer,echo=0,link=$appEnd", "pty,rawer,echo=0,link=$machineEnd")
        .redirectErrorStream(true).redirectOutput(File(folder, "socat.log")).start()
    private val output: FileOutputStream
    private val reader: Thread

    val received = CopyOnWriteArrayList<Telegram>()
    val screens = CopyOnWriteArrayList<Screen>()

    @Volatile private var flags = 0
    @Volatile private var coffee = IDLE_READY
    @Volatile private var coffeeProcess = NO_PROCESS
    @Volatile private var productKey = 0
    @Volatile private var stopMessages = listOf<Int>()
    @Volatile private var errorMessages = listOf<Int>()
    private val run = ArrayDeque<Int>()

    init {
        val deadline = System.currentTimeMillis() + 5_000
        while (!(appEnd.exists() && machineEnd.exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        check(appEnd.exists() && machineEnd.exists()) { "socat made no pseudo-terminal pair" }
        output = FileOutputStream(machineEnd)
        val input = FileInputStream(machineEnd)
        reader = Thread({ read(input) }, "FakeCoffeeMachine").apply { isDaemon = true; start() }
    }

    fun commands(command: CommandType) = received.filter { it.mi == command.hex() }

    /** Coffee module Idle and Ready, process Requested, the key in the process bytes. */
    fun pressProduct(key: Int) {
        productKey = key
        coffeeProcess = REQUESTED
    }

    fun reportInfoMessages(stops: List<Int>, errors: List<Int>) {
        stopMessages = stops
        errorMessages = errors
        flags = if (stops.isEmpty() && errors.isEmpty()) 0 else HAVE_INFO_MESSAGE
    }

    private fun read(input: FileInputStream) {
        val frame = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        try {
            while (true) {
                val count = input.read(buffer)
                if (count < 0) return
                for (i in 0 until count) {
                    val byte = buffer[i]
                    if (byte.toInt() == 0x01) frame.reset()
                    frame.write(byte.toInt())
                    if (byte.toInt() == 0x04) {
                        answer(Telegram(frame.toByteArray()))
                        frame.reset()
                    }
                }
            }
        } catch (e: Exception) {
            // the pair is gone
        }
    }

    private fun answer(telegram: Telegram) {
        received.add(telegram)
        val command = CommandType.init(telegram.mi)
        send(TelegramPacketType.ACK, telegram, "")
        when (telegram.pie) {
            TelegramPacketType.COMMAND.hex -> when (command) {
                CommandType.CustomScreen, CommandType.BlockedScreenMode -> screens.add(screen(command, telegram))
                CommandType.Stop -> { productKey = 0; coffeeProcess = NO_PROCESS }
                CommandType.DoProductOfDisplay -> synchronized(run) { run.clear(); run.add(STARTED_READY); run.add(ENDING_READY) }
                else -> {}
            }
            TelegramPacketType.REQUEST.hex -> {
                Thread.sleep(PAUSE)
                when (command) {
                    CommandType.GetStatus -> send(TelegramPacketType.COMMAND, telegram, status())
                    CommandType.GetInfoMessages -> send(TelegramPacketType.COMMAND, telegram, infoMessages())
                    CommandType.GetBlockedScreenState -> send(TelegramPacketType.COMMAND, telegram, "00")
                    else -> {}
                }
            }
        }
        Thread.sleep(PAUSE)
    }

    private fun status(): String {
        synchronized(run) {
            if (run.isNotEmpty()) {
                coffee = run.removeFirst()
                coffeeProcess = COFFEE
                productKey = 0
            } else if (coffee != IDLE_READY) {
                coffee = IDLE_READY
                coffeeProcess = NO_PROCESS
            }
        }
        val bytes = IntArray(19)
        bytes[0] = flags
        bytes[1] = coffee
        bytes[3] = IDLE_READY
        bytes[5] = IDLE_READY
        bytes[6] = coffeeProcess
        bytes[8] = NO_PROCESS
        bytes[10] = NO_PROCESS
        bytes[13] = productKey
        return bytes.joinToString("") { "%02X".format(it) }
    }

    private fun infoMessages() = listOf(listOf<Int>(), stopMessages, errorMessages)
        .joinToString("") { codes -> (listOf(codes.size) + codes).joinToString("") { "%02X".format(it) } }

    private fun send(type: TelegramPacketType, request: Telegram, data: String) {
        val dl = "%04X".format(data.length / 2).hexStringReflection(2)
        val body = "00" + type.hex + request.pn + "41" + "42" + request.mi + "0000" + dl + data
        val crc = "%04X".format(CRC.calculate(CRC.Algorithm.CRC_16_MODBUS, body.asHexStringToBytes)).hexStringReflection(2)
        val reply = Telegram("00", type.hex, request.pn, "41", "42", request.mi, "0000", dl, data.ifEmpty { null }, crc)
        synchronized(output) {
            output.write(reply.output.asHexStringToBytes)
            output.flush()
        }
    }

    /** Reads the image, QR and label elements of a screen's data; lengths here are one byte. */
    private fun screen(command: CommandType, telegram: Telegram): Screen {
        val data = telegram.data.asHexStringToBytes
        val images = mutableListOf<String>()
        val labels = mutableListOf<String>()
        val qrCodes = mutableListOf<String>()
        var index = 0
        while (index + 1 < data.size) {
            val kind = data[index].toInt() and 0xFF
            val length = data[index + 1].toInt() and 0xFF
            val content = data.copyOfRange(index + 2, index + 2 + length)
            when (kind) {
                0x00 -> images.add(String(content, Charsets.US_ASCII))
                0x32, 0x33 -> {
                    val text = String(content.copyOfRange(2, 2 + (content[1].toInt() and 0xFF)), Charsets.UTF_8)
                    if (kind == 0x32) qrCodes.add(text) else labels.add(text)
                }
            }
            index += 2 + length
        }
        return Screen(command, telegram.mp, images, labels, qrCodes)
    }

    override fun close() {
        socat.destroy()
        socat.waitFor()
        output.close()
        folder.deleteRecursively()
    }

    companion object {
        private const val PAUSE = 40L
        private const val HAVE_INFO_MESSAGE = 0x04
        // action in the high digit, status in the low one
        private const val IDLE_READY = 0x01
        private const val STARTED_READY = 0x61
        private const val ENDING_READY = 0x31
        private const val COFFEE = 0x00
        private const val REQUESTED = 0x22
        private const val NO_PROCESS = 0xFF
    }
}
