package com.fenletor.gocoffee.eversys.machine

import com.fenletor.gocoffee.eversys.core.Instructions

class VirtualModule(
    val type: Instructions.VirtualModuleType
) {
    var action = ModuleStatus.Action.Undef

    var status = ModuleStatus.Status.Undef

    var process = ModuleProcess.Undef

    fun update(status: Byte, process: Byte) {
        // High hex digit of the status byte is the action, low digit the status
        val statusHexStringArray = status.let { String.format("%02X", it) }.toCharArray().map { it.toString() }.toTypedArray()

        // For example, status 0x31 gives Ending and Ready. The format always yields two digits,
        // even for negative bytes.
        this.action = ModuleStatus.Action.init(statusHexStringArray[0])
        this.status = ModuleStatus.Status.init(statusHexStringArray[1])
        this.process = ModuleProcess.init(process)
    }
}
