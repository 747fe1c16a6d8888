/*
 * Stand-in for com.kevincheng.anserialport's SerialPortFinder (see AnSerialPort.kt): the nodes
 * under /dev of every driver that /proc/tty/drivers lists as serial.
 */
package com.kevincheng.anserialport

import java.io.File

class SerialPortFinder {
    val devices: List<Device>
        get() {
            val drivers = File("/proc/tty/drivers")
            if (!drivers.canRead()) return emptyList()
            val prefixes = drivers.readLines()
                .map { it.trim().split(Regex("\\s+")) }
                .filter { it.size >= 5 && it.last() == "serial" }
                .map { it[it.size - 4] }
            return File("/dev").listFiles().orEmpty()
                .filter { node -> prefixes.any { node.absolutePath.startsWith(it) } }
                .sortedBy { it.name }
                .map { Device(it.name, it) }
        }
}
