/*
 * Stand-in for com.kevincheng.anserialport, which no package registry here serves: a small
 * working replacement with only the members that GoCoffee calls. It reads and writes the device
 * node as a plain file; the baud rate is not set, as a pseudo-terminal has none.
 */
package com.kevincheng.anserialport

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class AnSerialPort(private val file: File, private val baudRate: Int, private val bufferSize: Int, private val listener: Listener) {

    interface Listener {
        enum class Status { NO_READ_WRITE_PERMISSION, OPEN_FAIL }

        fun onSuccessOpened(device: File)

        fun onFailOpen(device: File, status: Status)

        fun onDataReceived(bytes: ByteArray)

        fun onDataSent(bytes: ByteArray)
    }

    private var input: FileInputStream? = null
    private var output: FileOutputStream? = null
    private var reader: Thread? = null

    fun open(): Boolean {
        if (!file.canRead() || !file.canWrite()) {
            listener.onFailOpen(file, Listener.Status.NO_READ_WRITE_PERMISSION)
            return false
        }
        val stream = try {
            FileInputStream(file) to FileOutputStream(file)
        } catch (e: IOException) {
            listener.onFailOpen(file, Listener.Status.OPEN_FAIL)
            return false
        }
        input = stream.first
        output = stream.second
        reader = Thread({ read(stream.first) }, "AnSerialPort-Reader").apply { isDaemon = true; start() }
        listener.onSuccessOpened(file)
        return true
    }

    private fun read(stream: FileInputStream) {
        val buffer = ByteArray(bufferSize)
        try {
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                if (count > 0) listener.onDataReceived(buffer.copyOf(count))
            }
        } catch (e: IOException) {
            // closed
        }
    }

    fun sendBytes(bytes: ByteArray) {
        val stream = output ?: return
        synchronized(stream) {
            stream.write(bytes)
            stream.flush()
        }
        listener.onDataSent(bytes)
    }

    fun close() {
        reader?.interrupt()
        input?.close()
        output?.close()
        input = null
        output = null
    }
}
