/*
 * Holds the bytes of one telegram field, either zero-filled, parsed from hex or wrapping an array,
 * and renders them as hex.
 */
package com.fenletor.gocoffee.eversys.core.telegram

import com.fenletor.gocoffee.utils.asHexStringBytesToHexString

class TelegramComponent {
    private var bytes: ByteArray
    constructor(byteSize: Int) {
        bytes = ByteArray(byteSize)
        for (i in bytes.indices) {
            val chars = "00".toUpperCase().toCharArray()
            // Parsing "00" yields 0, so every byte ends up zero.
            bytes[i] = (("0123456789ABCDEF".indexOf(chars[0]) shl 4) or "0123456789ABCDEF".indexOf(chars[1])).toByte()
        }
    }
    constructor(defaultHex: String) {
        // Two hex digits per byte; an odd trailing digit is dropped, e.g. "ABC" gives the single
        // byte 0xAB.
        val byteSize = defaultHex.length / 2
        bytes = ByteArray(byteSize)
        for (i in 0 until byteSize) {
            val chars = defaultHex.substring(i * 2, (i * 2) + 2).toUpperCase().toCharArray()
            bytes[i] = (("0123456789ABCDEF".indexOf(chars[0]) shl 4) or "0123456789ABCDEF".indexOf(chars[1])).toByte()
        }
    }
    constructor(hexBytes: ByteArray) {
        // Keeps the caller's array itself, so later changes to it show in value.
        bytes = hexBytes
    }

    val value: String
        get() = bytes.asHexStringBytesToHexString()

    override fun toString(): String {
        return value
    }
}
