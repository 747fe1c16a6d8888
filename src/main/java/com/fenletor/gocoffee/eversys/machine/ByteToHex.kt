/*
 * Renders a byte as two uppercase hex digits, so -1 gives "FF".
 */
package com.fenletor.gocoffee.eversys.machine

internal object ByteToHex : (Byte) -> String {
    override fun invoke(hex: Byte): String {
        return hex.let { String.format("%02X", it) }
    }
}
