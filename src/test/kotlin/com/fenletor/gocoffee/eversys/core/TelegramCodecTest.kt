/*
 * Plain JUnit tests of the telegram codec and its helpers, run without Robolectric. A built
 * telegram has two hex forms: raw, and output, which is raw with special bytes stuffed between the
 * leading 01 and trailing 04. wire turns output into the bytes a parser receives, so building then
 * parsing must give back the same raw. The tests also pin the pn sequence of one builder, the CRC,
 * the data layouts of screen elements and LabelManager lookups.
 */
package com.fenletor.gocoffee.eversys.core

import com.fenletor.gocoffee.eversys.core.Instructions.CommandType
import com.fenletor.gocoffee.eversys.core.telegram.DataElement
import com.fenletor.gocoffee.eversys.core.telegram.ImageElement
import com.fenletor.gocoffee.eversys.core.telegram.LabelElement
import com.fenletor.gocoffee.eversys.core.telegram.QRCodeElement
import com.fenletor.gocoffee.eversys.core.telegram.Telegram
import com.fenletor.gocoffee.eversys.core.telegram.TelegramBuilder
import com.fenletor.gocoffee.eversys.core.telegram.TelegramFormatter
import com.fenletor.gocoffee.other.LabelManager
import com.fenletor.gocoffee.utils.CRC
import com.fenletor.gocoffee.utils.asHexStringToBytes
import com.fenletor.gocoffee.utils.toASCIIHexString
import com.fenletor.gocoffee.utils.utf8ToHexString

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TelegramCodecTest {

    private fun wire(telegram: Telegram) = telegram.output.asHexStringToBytes

    @Test
    fun builtTelegramIsStuffedAndParsesBack() {
        val builder = TelegramBuilder()
        val status = builder.buildAs(CommandType.GetStatus)
        // PN 00, defaults PIP 00, SA 42, DA 41, DL 0000, CRC-16/MODBUS D0DD sent low byte first
        assertEquals("01006C0042410100000000DDD004", status.raw)
        assertEquals("01" + "10406C1040424110411040104010401040DDD0" + "04", status.output)

        // parse undoes the stuffing and returns the same raw; the Telegram constructor below reads
        // wire bytes the same way.
        val parsed = builder.parse(wire(status))
        assertEquals(status.raw, parsed.raw)
        assertEquals("6C", parsed.pie)
        assertEquals("00", parsed.pn)

        // The same builder has built once already, so this telegram's pn is 01 instead of 00. One
        // data byte, 0C, shows in dl as 0100, just as ten bytes show as 0A00 in MachineLinkTest.
        val product = builder.data("0C").buildAs(CommandType.DoProductOfDisplay)
        val parsedProduct = Telegram(wire(product))
        assertEquals("01", parsedProduct.pn)
        assertEquals("68", parsedProduct.pie)
        assertEquals("13", parsedProduct.mi)
        assertEquals("0100", parsedProduct.dl)
        assertEquals("0C", parsedProduct.data)
        assertEquals("0EAB", parsedProduct.crc)
    }

    @Test
    fun packetNumberWrapsToOneAfterFE() {
        val builder = TelegramBuilder()
        // 256 builds on one builder: the first gives 00, the 255th FE and the 256th 01, so FF
        // never appears and 00 only on the first build.
        val numbers = (0 until 256).map { builder.buildAs(CommandType.Stop).pn }
        assertEquals("00", numbers[0])
        assertEquals("FE", numbers[254])
        assertEquals("01", numbers[255])
    }

    @Test
    fun crcIsModbus() {
        // 4B37 is the well-known CRC-16/MODBUS check value for the ASCII digits 1 to 9.
        assertEquals(0x4B37L, CRC.calculate(CRC.Algorithm.CRC_16_MODBUS, "123456789".toByteArray()))
    }

    @Test
    fun formatterStuffsSpecialBytesBothWays() {
        // A stuffed byte becomes 10 followed by the byte plus 40: 02 gives 1042 and 10 gives 1050,
        // while FF stays as it is; parse reverses each pair.
        assertEquals("10421050FF", TelegramFormatter.format("0210FF"))
        assertEquals("0210FF", TelegramFormatter.parse("10421050FF"))
        // 00, 01, 04 and 17 are stuffed as well, to 1040, 1041, 1044 and 1057.
        assertEquals("1040104110441057", TelegramFormatter.format("00010417"))
        // a 10 that starts no stuffed pair passes through
        assertEquals("1099", TelegramFormatter.parse("1099"))
    }

    @Test
    fun invalidTelegramsAreRefused() {
        // A string without a valid frame throws IllegalArgumentException instead of yielding a
        // Telegram.
        assertThrows(IllegalArgumentException::class.java) { Telegram("006C0004") }
        // DL says two data bytes where only one follows
        assertThrows(IllegalArgumentException::class.java) { Telegram("01006C00424101000002000C04") }
    }

    /**
     * Wraps the elements in a CustomScreen with mp 0100 and keeps only the data hex, so each
     * layout is compared without header or CRC.
     */
    private fun dataOf(vararg elements: DataElement) =
        TelegramBuilder().mp("0100").data(arrayOf(*elements)).buildAs(CommandType.CustomScreen).data

    @Test
    fun imageQrAndLabelDataLayouts() {
        // The header's last byte, 0F, is 15, the length of boot_screen.jpg, whose ASCII hex
        // follows.
        assertEquals("000F" + "boot_screen.jpg".toASCIIHexString(), dataOf(ImageElement("boot_screen.jpg")))
        // content, size, width, x, then y 313 as two bytes low first
        assertEquals("3212" + "0003414243" + "010196" + "010196" + "010196" + "01023901",
            dataOf(QRCodeElement("ABC".toASCIIHexString(), 150, 150, 313)))
        // Values above a byte take two bytes, low first: 400 is 0x190, written 9001, and 347 is
        // 0x15B, written 5B01, while 40 and 24 fit one byte as 28 and 18. The colour FF4080
        // appears reversed as 8040FF.
        assertEquals("3326" + "000141" + "01029001" + "010128" + "010100" + "01025B01" + "010118" + "010101" + "010102" +
                "0104" + "8040FF" + "00" + "0104" + "000000" + "00",
            dataOf(LabelElement("41", 400, 40, 0, 347, 24, LabelElement.FontStyle.BOLD, LabelElement.TextAlign.CENTER, "FF4080")))
    }

    @Test
    fun labelManagerReadsScTextsAndFallsBackToTheKey() {
        // A fresh LabelManager rather than the shared one. A key found only under en comes back as
        // the key itself, so the en table is not used for it.
        val labels = LabelManager()
        labels.read(hashMapOf(
            "sc" to hashMapOf("service.payments.timeout.title" to "付款超时"),
            "en" to hashMapOf("service.payments.error.title" to "Payment failed")))
        assertEquals("付款超时", labels["service.payments.timeout.title"])
        // The four characters encode as three UTF-8 bytes each, twelve bytes in all.
        assertEquals("E4BB98E6ACBEE8B685E697B6", labels["service.payments.timeout.title"].utf8ToHexString())
        assertEquals("service.payments.error.title", labels["service.payments.error.title"])
    }
}
