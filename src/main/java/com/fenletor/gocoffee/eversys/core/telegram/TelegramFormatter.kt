/*
 * Escapes and unescapes control bytes inside a hex string. format replaces each listed raw byte
 * with its four-digit stuffed form, and parse reverses that. Both walk the string with a cursor
 * and try every SpecialChar at the cursor in declaration order. When nothing matches, they copy
 * two hex digits unchanged. Empty input is returned as is.
 */
package com.fenletor.gocoffee.eversys.core.telegram

import java.util.NoSuchElementException

class TelegramFormatter {

    companion object {

        /**
         * Data containing a special char must use the following bytes
         * instead to avoid unintended effects.
         */
        fun format(hex: String): String {
            var result = ""

            if (hex.isNotEmpty()) {
                var cursor = 0
                while (cursor < hex.length) {
                    val last = hex.substring(cursor)

                    try {
                        // Each rawData is one byte, so the cursor stays on byte boundaries.
                        // Matching is case-sensitive, so a lowercase "0a" passes through
                        // unescaped.
                        val matchedSpecialChar = SpecialChar.values()
                            .firstOrNull { last.startsWith(it.rawData) }?.also {
                                result += it.stuffedAndShifted
                            }
                            ?: throw NoSuchElementException()
                        cursor += matchedSpecialChar.rawData.length
                    } catch (e: NoSuchElementException) {
                        result += last.substring(0, 2)
                        cursor += 2
                    }
                }
            } else {
                result = hex
            }

            return result
        }

        fun parse(stuffedAndShiftedHex: String): String {
            var result = ""

            if (stuffedAndShiftedHex.isNotEmpty()) {
                var cursor = 0
                while (cursor < stuffedAndShiftedHex.length) {
                    val last = stuffedAndShiftedHex.substring(cursor)

                    try {
                        // Example: "104A31" matches LF's "104A" and yields "0A", moving the cursor
                        // 4; "31" has no match and is copied, giving "0A31".
                        val matchedSpecialChar = SpecialChar.values()
                            .firstOrNull { last.startsWith(it.stuffedAndShifted) }?.also {
                                result += it.rawData
                            }
                            ?: throw NoSuchElementException()
                        cursor += matchedSpecialChar.stuffedAndShifted.length
                    } catch (e: NoSuchElementException) {
                        result += last.substring(0, 2)
                        cursor += 2
                    }
                }
            } else {
                result = stuffedAndShiftedHex
            }

            return result
        }
    }

    /**
     * Each stuffed form is 10 followed by the raw byte plus 0x40, e.g. 0A becomes 104A. Escaping
     * DLE (10) itself keeps parse from reading a literal 10 in data as an escape prefix.
     */
    enum class SpecialChar(val rawData: String, val stuffedAndShifted: String) {
        NULL("00", "1040"),
        SOH("01", "1041"),
        STX("02", "1042"),
        ETX("03", "1043"),
        EOT("04", "1044"),
        LF("0A", "104A"),
        CR("0D", "104D"),
        DLE("10", "1050"),
        ETB("17", "1057");
    }
}
