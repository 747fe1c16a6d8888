/*
 * Stand-in for com.kevincheng.anserialport's Device (see AnSerialPort.kt): a serial device's name
 * and its node.
 */
package com.kevincheng.anserialport

import java.io.File

class Device(val name: String, val file: File)
