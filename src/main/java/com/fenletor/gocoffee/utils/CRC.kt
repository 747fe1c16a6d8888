/*
 * Computes a CRC checksum over a byte array one bit at a time, following a set of parameters.
 * Algorithm holds the width, polynomial, initial register, input and output reflection, and final
 * XOR. Its constructor is private, so the CRC-16/MODBUS preset is the only instance. calculate
 * reads those parameters and feeds in each byte most significant bit first. It then optionally
 * reflects the register, XORs it and masks it to the width. reflect is used both for the input
 * bytes and for the final register.
 */
package com.fenletor.gocoffee.utils

class CRC private constructor() {
    /**
     * CRC呼び出しパラメータモデル
     */
    class Algorithm private constructor(
        width: Int,
        polynomial: Long,
        init: Long,
        isReflectIn: Boolean,
        isReflectOut: Boolean,
        finalXor: Long
    ) {
        val width: Int
        /**
         * polynomial and init are mutable on the shared preset, so assigning either one changes
         * the result of every later calculate call that uses that preset.
         */
        var polynomial: Long
        var init: Long
        val isReflectIn: Boolean
        val isReflectOut: Boolean
        val finalXor: Long

        companion object {
            /**
             * CRC-16/MODBUS
             */
            val CRC_16_MODBUS = Algorithm(16, 0x8005L, 0xFFFFL, true, true, 0x0000)
        }

        init {
            this.width = width
            this.polynomial = polynomial
            this.init = init
            this.isReflectIn = isReflectIn
            this.isReflectOut = isReflectOut
            this.finalXor = finalXor
        }
    }

    companion object {
        /**
         * CRC算出
         *
         * @param algorithm CRCモード
         * @param data データ
         * @return 計算結果(下位ビット)
         */
        fun calculate(algorithm: Algorithm, data: ByteArray): Long {
            var crc: Long = algorithm.init
            // Kotlin's infix shl binds more loosely than minus, so this is 1 shl (width - 1); for
            // width 16, topBit is 0x8000 and mask is 0xFFFF.
            val topBit = (1L shl algorithm.width - 1)
            val mask = (topBit shl 1) - 1L

            // Loop over each byte:
            for (byteValue in data) {
                // toUnsignedLong keeps negative bytes from sign-extending into high bits; with
                // reflected input the byte's eight bits are reversed first, e.g. 0x01 becomes
                // 0x80.
                val c: Long = (if (algorithm.isReflectIn) reflect(java.lang.Byte.toUnsignedLong(byteValue), 8) else java.lang.Byte.toUnsignedLong(byteValue))
                var bit = 0x80L
                while (bit != 0L) {
                    // The register is not trimmed inside the loop: bits shifted past the width
                    // only collect above topBit, never feed back into shouldFlip, and are dropped
                    // by the final mask.
                    var shouldFlip = crc and topBit
                    crc = crc shl 1
                    // The outgoing top bit XOR the current data bit decides whether the polynomial
                    // is applied on this step.
                    if ((c and bit) != 0L) {
                        shouldFlip = shouldFlip xor topBit
                    }
                    if (shouldFlip != 0L) {
                        crc = crc xor algorithm.polynomial
                    }
                    bit = bit shr 1
                }
            }
            if (algorithm.isReflectOut) {
                crc = reflect(crc, algorithm.width)
            }
            crc = crc xor algorithm.finalXor

            // Apply a bit-mask so it matches the expected result:
            return (crc and mask)
        }

        /**
         * 反射(上位ビットからのから下位ビットへの切り替え)
         *
         * @param data データ
         * @param dataLength データの長さ
         * @return 結果(上位ビット)
         */
        private fun reflect(data: Long, dataLength: Int): Long {
            var reflected = data
            for (i in 0 until dataLength) {
                val mask = (1L shl dataLength - i - 1)
                // Bit i is copied to bit dataLength-1-i, always reading from the unchanged data so
                // earlier writes cannot disturb later reads; bits at or above dataLength keep
                // their value, e.g. reflect(0xB0, 8) gives 0x0D.
                if ((data and (1L shl i)) != 0L) {
                    reflected = reflected or mask
                } else {
                    reflected = reflected and mask.inv()
                }
            }
            return reflected
        }
    }
}
