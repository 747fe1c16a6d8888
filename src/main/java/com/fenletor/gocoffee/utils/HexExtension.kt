/*
 * Converts between integers, bytes, text and uppercase hex strings, and swaps halves of hex
 * strings. Formatting uses zero-padded %X; parsing looks each character up in "0123456789ABCDEF"
 * and packs two digits into one byte.
 */
package com.fenletor.gocoffee.utils

import java.io.IOException
import java.math.BigInteger

val Int.to8BitHexString: String
    get()  = String.format("%02X", this)

val Int.to16BitHexString: String
    get()  = String.format("%04X", this)

/**
 * Above 0xFF the four digits have their two-character halves swapped, e.g. 0x1234 gives "3412";
 * smaller values give two unswapped digits.
 */
val Int.toHexStringReflection: String
    get() =
            if (this > 0xFF) {
                String.format("%04X", this)
                    .hexStringReflection(2)
            }
            else String.format("%02X", this)

val Long.to16BitHexString: String
    get()  = String.format("%04X", this)

val Byte.to8BitHexString: String
    get()  = String.format("%02X", this)

val Byte.toBinary: String
    get() {
        val hex = String.format("%02X", this)
        // The binary digits are parsed as a decimal number only to zero-pad them, e.g. 0x05 gives
        // "101" and then "00000101".
        return String.format("%08d", Integer.parseInt(BigInteger(hex, 16).toString(2)))
    }

fun ByteArray.asHexStringBytesToHexString(): String
        = joinToString("") { String.format("%02X", it) }

/**
 * Only the first two characters are read, as high and low nibble.
 */
val String.as8BitHexStringToByte: Byte
    get()  = "0123456789ABCDEF".let { (it.indexOf(this.toUpperCase().toCharArray()[0])
        .shl(4) or it.indexOf(this.toUpperCase().toCharArray()[1]))
    }.toByte()

val String.asHexStringToBytes: ByteArray
    get() = "0123456789ABCDEF".let {
        // Yields length/2 bytes, so an odd trailing character is ignored; e.g. "0aff" gives 0x0A
        // and 0xFF.
        ByteArray(this.length/2) { index ->
            "${this.toUpperCase().toCharArray()[index*2]}${this.toUpperCase().toCharArray()[(index * 2) + 1]}".toUpperCase().toCharArray().let { pair ->
                it.indexOf(pair[0]).shl(4) or it.indexOf(pair[1])
            }.toByte() }

    }

@Throws(IOException::class)
fun String.toASCIIHexString(): String
    = toCharArray().joinToString("") { String.format("%02X", it.code) }

val String.as16BitReflection: String
    get() = this.substring(2) + this.substring(0, 2)

fun String.utf8ToHexString(): String
    = toByteArray(Charsets.UTF_8).joinToString("") { String.format("%02X", it) }

/**
 * Moves the first `bytes` characters to the end, e.g. "1234" with 2 gives "3412".
 */
fun String.hexStringReflection(bytes: Int): String {
    return substring(bytes) + substring(0, bytes)
}

val Int.toHexString: String
    get() = if (this > 0xFF) {
            String.format("%04X", this)
        } else {
            String.format("%02X", this)
        }
