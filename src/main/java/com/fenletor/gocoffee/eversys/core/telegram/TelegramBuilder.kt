/*
 * Builds outgoing telegrams as hex strings, one at a time: callers set fields through chained
 * setters, optionally encode display elements into the data field, then call build or buildAs.
 * build fills the PIP, SA and DA defaults from Instructions, derives the data length and a
 * CRC-16/MODBUS checksum, takes the next sequence number, and hands all fields to the Telegram
 * constructor. It then clears every field except the sequence counter, so each build starts from
 * an empty builder. The companion singleton shares one builder, and so one set of pending fields
 * and one counter, among all callers of instance.
 */
package com.fenletor.gocoffee.eversys.core.telegram

import com.fenletor.gocoffee.eversys.core.Instructions
import com.fenletor.gocoffee.utils.CRC
import com.fenletor.gocoffee.utils.hexStringReflection
import com.fenletor.gocoffee.utils.toASCIIHexString
import java.io.IOException
import java.util.Locale

/**
 * Every field is held as an upper- or lower-case hex string; a null field means "not set", and the
 * public getters report that as "".
 */
class TelegramBuilder {
    /**
     * Left null, this is replaced in build with the PIP spec default before the telegram is
     * assembled.
     */
    private var _pip: String? = null
    val pip: String
        get() = _pip ?: ""

    private var _pie: String? = null
    val pie: String
        get() = _pie ?: ""

    /**
     * Sequence counter; clean does not reset it, so numbering carries on across telegrams, and the
     * first telegram after construction gets 00.
     */
    private var _pn = 0
    /**
     * Each read returns the current number and advances the counter, so build reads it exactly
     * once per telegram and keeps the result in a local.
     */
    private val pn: String
        get() {
            // Once FE has been handed out the counter holds FF, which is reset here to 01. The
            // cycle after the very first telegram is therefore 01 through FE, and 00 is never
            // produced again.
            if (_pn >= 0xFF) _pn = 0x01
            // The width is twice the spec's byte count; with a one-byte spec the format is %02X,
            // so a counter of 10 gives "0A".
            val format = "%0" + Instructions.getSpec(Telegram.Component.PN).bytes * 2 + "X"
            val ret = String.format(format, _pn)
            _pn++
            return ret
        }

    private var _sa: String? = null
    val sa: String
        get() = _sa ?: ""

    private var _da: String? = null
    val da: String
        get() = _da ?: ""

    private var _mi: String? = null
    val mi: String
        get() = _mi ?: ""

    private var _mp: String? = null
    val mp: String
        get() = _mp ?: ""

    /**
     * No setter writes this; build derives it from data whenever it is still null, and clean nulls
     * it again.
     */
    private var _dl: String? = null
    private val dl: String
        get() = _dl ?: ""

    private var _data: String? = null
    val data: String
        get() = _data ?: ""

    /**
     * Left null, build computes the checksum; a value given through crc is sent unchanged.
     */
    private var _crc: String? = null
    private val crc: String
        get() = _crc ?: ""

    /**
     * All decoding of the received bytes happens in the Telegram constructor.
     */
    fun parse(hexBytes: ByteArray): Telegram {
        return Telegram(hexBytes)
    }

    fun pip(hexString: String): TelegramBuilder {
        _pip = hexString
        return this
    }

    fun pie(type: Instructions.TelegramPacketType): TelegramBuilder {
        return pie(type.hex)
    }

    fun pie(hexString: String): TelegramBuilder {
        _pie = hexString
        return this
    }

    fun sa(hexString: String): TelegramBuilder {
        _sa = hexString
        return this
    }

    fun da(hexString: String): TelegramBuilder {
        _da = hexString
        return this
    }

    fun mi(hexString: String): TelegramBuilder {
        _mi = hexString
        return this
    }

    fun mp(hexString: String): TelegramBuilder {
        _mp = hexString
        return this
    }

    /**
     * Null is accepted; build then treats data as empty and computes a length of 0000 before
     * hexStringReflection.
     */
    fun data(hexString: String?): TelegramBuilder {
        _data = hexString
        return this
    }

    /**
     * Encodes each element in array order and concatenates the segments, replacing any earlier
     * data. Elements of other types add nothing. A QR element with a null width throws on the !!
     * below.
     */
    @Throws(IOException::class)
    fun data(elements: Array<DataElement>): TelegramBuilder {

        var t = ""
        for (ele in elements) {
            when(ele) {
                is ImageElement -> {
                    t += generateImageData(
                        ele.contentHex
                    )
                }
                is QRCodeElement -> {
                    t += generateQRCodeData(
                        ele.contentHex,
                        ele.width!!,
                        ele.x,
                        ele.y
                    )
                }
                is LabelElement -> {
                    t += generateLabelData(
                        ele.contentHex,
                        ele.width,
                        ele.height,
                        ele.x,
                        ele.y,
                        ele.fontSize,
                        ele.style.value,
                        ele.align.value,
                        ele.fontColorRGB,
                        ele.backgroundColorRGB
                    )
                }
            }
        }

        _data = t

        return this
    }

    fun crc(hexString: String): TelegramBuilder {
        _crc = hexString

        return this
    }

    /**
     * Nulls every field set by the setters plus the derived length, but not the sequence counter;
     * build calls it after copying the values out.
     */
    fun clean() {
        _pip = null
        _pie = null
        _sa = null
        _da = null
        _mi = null
        _mp = null
        _dl = null
        _data = null
        _crc = null
    }

    /**
     * Order matters here: defaults and the length must be set before the CRC, because the CRC
     * covers them. Values set before this call, including those set by buildAs, are consumed and
     * cleared.
     */
    fun build(): Telegram {

        // Read once, because another read would advance the counter; the CRC below and the
        // constructor both use this local copy.
        val pn: String = this.pn

        // Only PIP, SA and DA get spec defaults; PIE, MI and MP stay null if the caller never set
        // them.
        if (_pip == null) {
            _pip = Instructions.getSpec(Telegram.Component.PIP).defHex
        }

        if (_sa == null) {
            _sa = Instructions.getSpec(Telegram.Component.SA).defHex
        }

        if (_da == null) {
            _da = Instructions.getSpec(Telegram.Component.DA).defHex
        }

        // The loop turns data into bytes only to count them, so the length is data.length / 2. For
        // example, 10 hex characters give 5, printed "0005" and then passed through
        // hexStringReflection(2). An odd trailing character is dropped from the count.
        if (_dl == null) {
            val dataBytes = data.uppercase(Locale.getDefault()).toCharArray()
            val bytes = ByteArray(data.length / 2)
            val hexChars = "0123456789ABCDEF".toCharArray()
            for (i in bytes.indices) {
                val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
                val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
                bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                    hexDigits[1]
                )).toByte()
            }
            _dl = String.format("%04X", bytes.size).hexStringReflection(2)
        }

        // The checksum covers every field in order from PIP to data. The getters turn unset PIE,
        // MI and MP into "", so those fields add no bytes.
        if (_crc == null) {
            val message = pip + pie + pn + sa + da + mi + mp + dl + data
            val dataBytes = message.uppercase(Locale.getDefault()).toCharArray()
            val bytes = ByteArray(message.length / 2)
            val hexChars = "0123456789ABCDEF".toCharArray()
            for (i in bytes.indices) {
                val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
                val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
                bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                    hexDigits[1]
                )).toByte()
            }
            // CRC-16/MODBUS over those bytes is printed as four hex digits and reordered with
            // hexStringReflection(2), the same treatment as the length field.
            val crc: Long = CRC.calculate(CRC.Algorithm.CRC_16_MODBUS, bytes)
            _crc = String.format("%04X", crc).hexStringReflection(2)
        }

        // The fields are copied into locals because clean below nulls them; pie, mi, mp and data
        // may still be null at this point.
        val pip = _pip
        val pie = _pie
        val sa = _sa
        val da = _da
        val mi = _mi
        val mp = _mp
        val dl = _dl
        val data = _data
        val crc = _crc

        clean()

        return Telegram(pip, pie, pn, sa, da, mi, mp, dl, data, crc)
    }

    /**
     * Sets the packet type, and for some commands MP "0000", before build. Commands not listed
     * keep whatever PIE and MP the caller set earlier, and so does MP for BlockedScreenMode, Stop
     * and CustomScreen.
     */
    fun buildAs(command: Instructions.CommandType): Telegram {
        when (command) {
            Instructions.CommandType.GetStatus -> pie(Instructions.TelegramPacketType.REQUEST)
                .mp("0000")
            Instructions.CommandType.GetInfoMessages -> pie(Instructions.TelegramPacketType.REQUEST)
                .mp("0000")
            Instructions.CommandType.BlockedScreenMode -> pie(Instructions.TelegramPacketType.COMMAND)
            Instructions.CommandType.Stop -> pie(Instructions.TelegramPacketType.COMMAND)
            Instructions.CommandType.DoProductOfDisplay -> pie(Instructions.TelegramPacketType.COMMAND)
                .mp("0000")
            Instructions.CommandType.CustomScreen -> pie(Instructions.TelegramPacketType.COMMAND)
            Instructions.CommandType.GetBlockedScreenState -> pie(Instructions.TelegramPacketType.REQUEST)
                .mp("0000")
            else -> {}
        }
        // MI comes from the command itself, and build then clears everything, including values set
        // by the branches above.
        return mi(command.hex()).build()
    }

    /**
     * Produces a "32" record wrapping five fields. The content is stored under tag 00, then four
     * tag-01 fields: width, width again, x and y. Each field is its tag, a byte count and the
     * value.
     */
    private fun generateQRCodeData(contentHex: String, width: Int, x: Int, y: Int): String {
        // Each hex-decoding loop below exists only to count bytes, so each count equals hex length
        // / 2.
        var cmd = "00"
        var dataBytes = contentHex.uppercase(Locale.getDefault()).toCharArray()
        var bytes = ByteArray(contentHex.length / 2)
        var hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        // A byte count up to 0xFF is written as one byte; a larger count is written as two bytes
        // in plain order, without hexStringReflection. For example, 3 content bytes give "03".
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += contentHex
        cmd += "01"
        // Values up to 0xFF take one byte. Larger values take two bytes, passed through
        // hexStringReflection(2): 200 gives "C8" with count "01", while 300 gives "012C"
        // reordered, with count "02".
        val size = if (width > 0xFF) String.format("%04X", width).hexStringReflection(2) else String.format("%02X", width)
        dataBytes = size.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(size.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += size
        cmd += "01"
        // This field is computed from the same width, so the second field always repeats the
        // first.
        val boxWidth = if (width > 0xFF) String.format("%04X", width).hexStringReflection(2) else String.format("%02X", width)
        dataBytes = boxWidth.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(boxWidth.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += boxWidth
        cmd += "01"
        val X = if (x > 0xFF) String.format("%04X", x).hexStringReflection(2) else String.format("%02X", x)
        dataBytes = X.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(X.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += X
        cmd += "01"
        val Y = if (y > 0xFF) String.format("%04X", y).hexStringReflection(2) else String.format("%02X", y)
        dataBytes = Y.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(Y.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += Y
        // The whole payload is counted again to size the outer record.
        dataBytes = cmd.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(cmd.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        val payload = cmd
        // Worked case: content "414243", width 200, x 10 and y 20 give a payload of 5 + 3 + 3 + 3
        // + 3 = 17 bytes, so the record starts "3211".
        cmd = "32"
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += payload

        return cmd
    }

    /**
     * Produces a "33" record. The content is stored under tag 00, then tag-01 fields for width,
     * height, x, y, font size, style and alignment, and finally two four-byte colour fields.
     */
    private fun generateLabelData(
        contentHex: String,
        width: Int?,
        height: Int,
        x: Int,
        y: Int,
        fontSize: Int,
        fontStyle: Int,
        alignment: Int,
        textColor: String,
        backgroundColor: String
    ): String {
        var cmd = "00"
        var dataBytes = contentHex.uppercase(Locale.getDefault()).toCharArray()
        var bytes = ByteArray(contentHex.length / 2)
        var hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += contentHex
        cmd += "01"

        // labels without a width default to 800
        val labelWidth = width ?: 800
        // The default 800 is 0x0320, so it is written as "0320" passed through
        // hexStringReflection(2), with count "02".
        var size = if (labelWidth > 0xFF) String.format("%04X", labelWidth).hexStringReflection(2) else String.format("%02X", labelWidth)
        dataBytes = size.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(size.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += size
        cmd += "01"
        size = if (height > 0xFF) String.format("%04X", height).hexStringReflection(2) else String.format("%02X", height)
        dataBytes = size.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(size.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += size
        cmd += "01"
        size = if (x > 0xFF) String.format("%04X", x).hexStringReflection(2) else String.format("%02X", x)
        dataBytes = size.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(size.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += size
        cmd += "01"
        size = if (y > 0xFF) String.format("%04X", y).hexStringReflection(2) else String.format("%02X", y)
        dataBytes = size.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(size.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += size
        cmd += "01"
        // Unlike width, height, x and y, values above 0xFF for font size, style and alignment are
        // written as "%04X" without hexStringReflection.
        size = if (fontSize > 0xFF) String.format("%04X", fontSize) else String.format("%02X", fontSize)
        dataBytes = size.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(size.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += size
        cmd += "01"
        size = if (fontStyle > 0xFF) String.format("%04X", fontStyle) else String.format("%02X", fontStyle)
        dataBytes = size.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(size.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += size
        cmd += "01"
        size = if (alignment > 0xFF) String.format("%04X", alignment) else String.format("%02X", alignment)
        dataBytes = size.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(size.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)
        cmd += size
        // The colour field is tag 01 with count 04: three colour bytes plus the "00" appended
        // next.
        cmd += "0104"

        // convert RGB to BGR
        size = textColor.substring(4..5) + textColor.substring(2..3) + textColor.substring(0..1)
        // The colour strings must hold at least six hex characters, or the substring ranges above
        // throw; anything after the sixth character is ignored. For example, "FF8000" is sent as
        // "0080FF".
        cmd += size
        cmd += "000104"

        // convert RGB to BGR
        size = backgroundColor.substring(4..5) + backgroundColor.substring(2..3) + backgroundColor.substring(0..1)
        // The background colour is laid out the same way as the text colour and closed by the
        // final "00" byte.
        cmd += size
        cmd += "00"
        dataBytes = cmd.uppercase(Locale.getDefault()).toCharArray()
        bytes = ByteArray(cmd.length / 2)
        hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        val payload = cmd
        // The outer count follows the same one- or two-byte rule as the inner counts and covers
        // the whole payload.
        cmd = "33"
        cmd += if (bytes.size > 0xFF) String.format(
            "%04X",
            bytes.size
        ) else String.format("%02X", bytes.size)

        return cmd + payload
    }

    /**
     * The string is hex-encoded with toASCIIHexString and stored under tag 00, preceded by its
     * byte count.
     */
    @Throws(IOException::class)
    private fun generateImageData(backgroundJPG: String): String {
        val message = backgroundJPG.toASCIIHexString()
        val dataBytes = message.uppercase(Locale.getDefault()).toCharArray()
        val bytes = ByteArray(message.length / 2)
        val hexChars = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val s = "" + dataBytes[i * 2] + dataBytes[i * 2 + 1]
            val hexDigits = s.uppercase(Locale.getDefault()).toCharArray()
            bytes[i] = (hexChars.indexOf(hexDigits[0]) shl 4 or hexChars.indexOf(
                hexDigits[1]
            )).toByte()
        }
        // The count uses only "%02X", so a count above 0xFF yields three or more hex digits
        // instead of a fixed two-byte field.
        return "00" + String.format("%02X", bytes.size) + message
    }

    /**
     * One lazily created builder is shared by every caller of instance.
     */
    companion object {
        @Volatile
        private var INSTANCE: TelegramBuilder? = null

        val instance: TelegramBuilder
            get() {
                // Double-checked creation: the @Volatile field makes a builder created by one
                // thread visible to others, and the second null check inside the lock stops two
                // threads from each creating one.
                return INSTANCE ?: synchronized(this) {
                    INSTANCE ?: TelegramBuilder().also { INSTANCE = it }
                }
            }
    }
}
