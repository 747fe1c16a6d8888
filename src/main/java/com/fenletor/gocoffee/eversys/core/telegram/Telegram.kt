/*
 * Parses and builds telegrams held as hex text, framed by the SOH and EOT markers, with ten fields
 * kept as TelegramComponent values. The string constructor checks and strips the frame and runs
 * TelegramFormatter.parse over the body. It then decodes the body to bytes and slices the fields
 * in enum order, taking each fixed width from Instructions.getSpec and the DATA width from DL. The
 * field-by-field constructor keeps only the arguments whose byte count matches the spec. The
 * getters give an empty string for any absent field, and raw and output join the fields back
 * together between the markers.
 */
package com.fenletor.gocoffee.eversys.core.telegram

import com.fenletor.gocoffee.eversys.core.Instructions
import com.fenletor.gocoffee.utils.asHexStringBytesToHexString
import com.fenletor.gocoffee.utils.hexStringReflection
import java.util.Locale

class Telegram {
    /**
     * Declaration order is the wire order: the parser walks these entries by position and value
     * concatenates the fields in the same order, so reordering entries changes both.
     */
    enum class Component {
        PIP,
        PIE,
        PN,
        SA,
        DA,
        MI,
        MP,
        DL,
        DATA,
        CRC,
    }

    /**
     * Turns the bytes into hex text with asHexStringBytesToHexString and hands that to the string
     * constructor.
     */
    constructor(hexBytes: ByteArray) : this(hexBytes.asHexStringBytesToHexString())

    constructor(hex: String) {
        // Uppercasing first lets lowercase input match the SOH and EOT constants and the digit
        // table in hexStringToByteArray.
        with(hex.uppercase(Locale.getDefault())) {
            // The check is on hex characters, so it compares the first and last two characters of
            // the text.
            require(startsWith(SOH) && endsWith(EOT)) { "Invalid telegram" }
            val telegramString = removePrefix(SOH).removeSuffix(EOT)

            val components = Component.values()
            var componentIndex = 0

            var index = 0

            val bytes = TelegramFormatter.parse(telegramString).hexStringToByteArray()

            // Components are read in declaration order; DATA takes as many bytes as DL specifies
            while (index < bytes.size) {
                // Bytes left over after CRC fail here. Running out of bytes early simply ends the
                // loop and leaves the later fields null.
                require(componentIndex < components.size) { "Invalid telegram" }
                when (val item = components[componentIndex]) {
                    Component.DATA -> {
                        val lengthHexString = _dl?.value ?: throw Exception("DATA length base on value of DL")
                        // DL was read in an earlier pass of the loop because it precedes DATA. Its
                        // text goes through hexStringReflection(2) and is read as base 16, so a
                        // result of "0A" makes DATA take 10 bytes.
                        val endIndex = lengthHexString.hexStringReflection(2).toInt(16)
                        // Rejects a declared DATA length that runs past the end of the decoded
                        // bytes.
                        require(endIndex >= 0 && endIndex <= bytes.size - index) { "Invalid telegram" }
                        // A zero length leaves _data null, so data reads as an empty string.
                        if (endIndex > 0) {
                            val b = ByteArray(endIndex)
                            repeat(endIndex) {
                                b[it] = bytes[index + it]
                            }
                            _data = TelegramComponent(b)
                        }
                        index += endIndex
                    }
                    else -> {
                        val spec = Instructions.getSpec(item)
                        // A spec width of -1, which the other constructor treats as any length,
                        // fails this check here.
                        require(spec.bytes >= 0 && spec.bytes <= bytes.size - index) { "Invalid telegram" }
                        val b = ByteArray(spec.bytes)
                        repeat(spec.bytes) {
                            b[it] = bytes[index + it]
                        }
                        val telegramComponent = TelegramComponent(b)
                        when (item) {
                            Component.PIP -> _pip = telegramComponent
                            Component.PIE -> _pie = telegramComponent
                            Component.PN -> _pn = telegramComponent
                            Component.SA -> _sa = telegramComponent
                            Component.DA -> _da = telegramComponent
                            Component.MI -> _mi = telegramComponent
                            Component.MP -> _mp = telegramComponent
                            Component.DL -> _dl = telegramComponent
                            Component.CRC -> _crc = telegramComponent
                            else -> throw Exception("It should not be here")
                        }
                        index += spec.bytes
                    }
                }
                componentIndex++
            }
        }
    }

    constructor(
        pip: String?,
        pie: String?,
        pn: String?,
        sa: String?,
        da: String?,
        mi: String?,
        mp: String?,
        dl: String?,
        data: String?,
        crc: String?,
    ) {
        // A component is only kept when its byte length fits the spec (-1 means any length)
        Component.values().forEach { item ->
            val spec = Instructions.getSpec(item)
            // A null or wrongly sized argument leaves its field null without any error, so the
            // field is missing from raw and output. DL is not compared with the actual DATA length
            // here.
            when (item) {
                Component.PIP -> pip?.let {
                    val value = it.hexStringToByteArray()
                    if (spec.bytes == -1 || spec.bytes == value.size) {
                        _pip = TelegramComponent(value)
                    }
                }
                Component.PIE -> pie?.let {
                    val value = it.hexStringToByteArray()
                    if (spec.bytes == -1 || spec.bytes == value.size) {
                        _pie = TelegramComponent(value)
                    }
                }
                Component.PN -> pn?.let {
                    val value = it.hexStringToByteArray()
                    if (spec.bytes == -1 || spec.bytes == value.size) {
                        _pn = TelegramComponent(value)
                    }
                }
                Component.SA -> sa?.let {
                    val value = it.hexStringToByteArray()
                    if (spec.bytes == -1 || spec.bytes == value.size) {
                        _sa = TelegramComponent(value)
                    }
                }
                Component.DA -> da?.let {
                    val value = it.hexStringToByteArray()
                    if (spec.bytes == -1 || spec.bytes == value.size) {
                        _da = TelegramComponent(value)
                    }
                }
                Component.MI -> mi?.let {
                    val value = it.hexStringToByteArray()
                    if (spec.bytes == -1 || spec.bytes == value.size) {
                        _mi = TelegramComponent(value)
                    }
                }
                Component.MP -> mp?.let {
                    val value = it.hexStringToByteArray()
                    if (spec.bytes == -1 || spec.bytes == value.size) {
                        _mp = TelegramComponent(value)
                    }
                }
                Component.DL -> dl?.let {
                    val value = it.hexStringToByteArray()
                    if (spec.bytes == -1 || spec.bytes == value.size) {
                        _dl = TelegramComponent(value)
                    }
                }
                Component.DATA -> data?.let {
                    val value = it.hexStringToByteArray()
                    if (spec.bytes == -1 || spec.bytes == value.size) {
                        _data = TelegramComponent(value)
                    }
                }
                Component.CRC -> crc?.let {
                    val value = it.hexStringToByteArray()
                    if (spec.bytes == -1 || spec.bytes == value.size) {
                        _crc = TelegramComponent(value)
                    }
                }
            }
        }
    }

    /**
     * Each backing field stays null until a constructor sets it, and its public getter turns that
     * null into an empty string.
     */
    private var _pip: TelegramComponent? = null
    val pip: String
        get() =
            _pip?.value.orEmpty()

    private var _pie: TelegramComponent? = null
    val pie: String
        get() =
            _pie?.value.orEmpty()

    private var _pn: TelegramComponent? = null
    val pn: String
        get() =
            _pn?.value.orEmpty()

    private var _sa: TelegramComponent? = null
    val sa: String
        get() =
            _sa?.value.orEmpty()

    private var _da: TelegramComponent? = null
    val da: String
        get() =
            _da?.value.orEmpty()

    private var _mi: TelegramComponent? = null
    val mi: String
        get() =
            _mi?.value.orEmpty()

    private var _mp: TelegramComponent? = null
    val mp: String
        get() =
            _mp?.value.orEmpty()

    private var _dl: TelegramComponent? = null
    val dl: String
        get() =
            _dl?.value.orEmpty()

    private var _data: TelegramComponent? = null
    val data: String
        get() =
            _data?.value.orEmpty()

    private var _crc: TelegramComponent? = null
    val crc: String
        get() =
            _crc?.value.orEmpty()

    /**
     * The body is the fields joined in wire order; absent fields add nothing, so the result
     * shrinks rather than padding.
     */
    private val value: String
        get() =
            "$pip$pie$pn$sa$da$mi$mp$dl$data$crc"

    /**
     * Holds the frame around the unformatted body; toString returns this.
     */
    val raw: String
        get() =
            "$SOH$value$EOT"

    /**
     * Unlike raw, the body goes through TelegramFormatter.format before framing, and the string
     * constructor applies TelegramFormatter.parse to incoming text.
     */
    val output: String
        get() =
            "$SOH${TelegramFormatter.format(value)}$EOT"

    val debug: String
        get() =
            "SOH[$SOH] PIP[$pip] PIE[$pie] PN[$pn] SA[$sa] DA[$da] MI[$mi] MP[$mp] DL[$dl] DATA[$data] CRC[$crc] EOT[$EOT]"

    companion object {
        /**
         * These are two-character hex text, not bytes, matched against the uppercased input
         * string.
         */
        const val SOH = "01"
        const val EOT = "04"
    }

    override fun toString(): String =
        raw
}

// Decodes each pair of hex digits into one byte; an odd trailing digit is ignored
private fun String.hexStringToByteArray(): ByteArray {
    val digits = "0123456789ABCDEF"
    val chars = uppercase(Locale.getDefault()).toCharArray()
    // Integer division drops a final unpaired digit, so "ABC" yields one byte.
    val result = ByteArray(length / 2)
    for (i in result.indices) {
        val pair = ("" + chars[i * 2] + chars[i * 2 + 1]).uppercase(Locale.getDefault()).toCharArray()
        // For "A3" the high digit is 10 shl 4 = 160 and the low digit is 3. OR-ing them gives 163,
        // which toByte stores as -93, or 0xA3.
        val high = digits.indexOf(pair[0]) shl 4
        // A character outside 0-9 and A-F gets index -1, and when that is the low digit the OR
        // gives -1, which stores 0xFF.
        result[i] = (digits.indexOf(pair[1]) or high).toByte()
    }
    return result
}
