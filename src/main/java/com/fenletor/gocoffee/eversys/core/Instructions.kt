/*
 * Gathers the protocol constants for the machine link: packet type codes, command codes taken from
 * declaration order, blocked-screen states and machine models. The companion maps each telegram
 * component to a byte width and an optional default hex value, and each model to a five-slot
 * virtual module layout. Lookups from hex go through each enum's init function, which returns null
 * or Undef for an unknown but well-formed code.
 */
package com.fenletor.gocoffee.eversys.core

import com.fenletor.gocoffee.eversys.core.telegram.Telegram
import com.fenletor.gocoffee.eversys.machine.VirtualModule

class Instructions {
    class TelegramComponentSpec (val bytes: Int, val defHex: String?)

    enum class TelegramPacketType(val hex: String) {
        COMMAND("68"),
        REQUEST("6C"),
        RESERVED("69"),
        ACK("6A"),
        NACK("6B");

        companion object {
            /**
             * Linear search over the five types; the comparison is case-sensitive, so "6c" gives
             * null rather than REQUEST, as does any unlisted code.
             */
            fun init(hex: String): TelegramPacketType? {
                for (type in values()) {
                    if (type.hex == hex) {
                        return type
                    }
                }
                return null
            }
        }
    }

    /**
     * Each command's wire code is its ordinal, so inserting or reordering entries shifts the code
     * of every later command; the Reserved entries hold their slots.
     */
    enum class CommandType{
        GetApiVersion,
        GetStatus,
        DoProduct,
        DoRinse,
        StartCleaning,
        Reserved1,
        Reserved2,
        Reserved3,
        ScreenRinse,
        Reserved4,
        Reserved5,
        Stop,
        GetRequests,
        GetInfoMessages,
        MilkOutletRinse,
        DisplayAction,
        GetProductDump,
        GetSensorValues,
        DoEtcCalibration,
        DoProductOfDisplay,
        GetProductParameters,
        GetMachineCounters,
        BlockedScreenMode,
        GetBlockedScreenState,
        CustomScreen,
        CustomScreenState;
        fun hex(): String {
            // Two uppercase hex digits, e.g. Stop has ordinal 11 and yields "0B".
            return String.format("%02X", this.ordinal)
        }
        companion object {
            private val values = values().associateBy { it.ordinal }
            fun init(hex: String): CommandType? {
                // Parses base 16 and looks up by ordinal: "0B" gives Stop, an out-of-range code
                // gives null, and non-hex text makes toInt throw NumberFormatException.
                return values[hex.toInt(16)]
            }
        }
    }

    enum class BlockedScreenState {
        Idle,
        Running,
        Switch,
        Password,
        Undef;

        companion object {
            // Undef is reported by the machine as 0xFF
            private val values = values().associateBy { if (it == Undef) 255 else it.ordinal }
            fun init(hexByte: Byte): BlockedScreenState {
                // %02X renders a negative Byte as its unsigned value, so byte 0xFF becomes "FF",
                // then 255, which maps to Undef.
                return this.init(String.format("%02X", hexByte))
            }
            fun init(hex: String): BlockedScreenState {
                // Codes other than 0 to 3 and 255 fall back to Undef instead of null.
                return values[hex.toInt(16)] ?: Undef
            }
        }
    }

    enum class MachineModel {
        C2CAMEO, E2M, E4M
    }

    enum class VirtualModuleType {
        COFFEE, STEAM, HOTWATER
    }

    class VirtualModulesSpec (val coffeeModules: Int, val steamModules: Int, val hotWaterModules: Int)

    companion object {
        /**
         * Widths are in bytes, and DATA's -1 marks a variable length; defHex is the preset value
         * where one exists and null where none is preset.
         */
        fun getSpec(component: Telegram.Component): TelegramComponentSpec {
            return when (component) {
                Telegram.Component.PIP  -> TelegramComponentSpec(1, "00")
                Telegram.Component.PIE  -> TelegramComponentSpec(1, null)
                Telegram.Component.PN   -> TelegramComponentSpec(1, null)
                Telegram.Component.SA   -> TelegramComponentSpec(1, "42")
                Telegram.Component.DA   -> TelegramComponentSpec(1, "41")
                Telegram.Component.MI   -> TelegramComponentSpec(1, null)
                Telegram.Component.MP   -> TelegramComponentSpec(2, null)
                Telegram.Component.DL   -> TelegramComponentSpec(2, null)
                Telegram.Component.DATA -> TelegramComponentSpec(-1, null)
                Telegram.Component.CRC  -> TelegramComponentSpec(2, null)
            }
        }

        /**
         * Always five slots in the order coffee, coffee, steam, steam, hot water; models with one
         * coffee and one steam module leave slots 1 and 3 null, so callers index by position and
         * must handle null. Each call builds a new array.
         */
        fun getVirtualModulesSpec(model: MachineModel): Array<VirtualModule?> {
            return when(model) {
                MachineModel.C2CAMEO -> arrayOf(
                    VirtualModule(VirtualModuleType.COFFEE),
                    null,
                    VirtualModule(VirtualModuleType.STEAM),
                    null,
                    VirtualModule(VirtualModuleType.HOTWATER)
                )
                MachineModel.E2M -> arrayOf(
                    VirtualModule(VirtualModuleType.COFFEE),
                    null,
                    VirtualModule(VirtualModuleType.STEAM),
                    null,
                    VirtualModule(VirtualModuleType.HOTWATER)
                )
                MachineModel.E4M -> arrayOf(
                    VirtualModule(VirtualModuleType.COFFEE),
                    VirtualModule(VirtualModuleType.COFFEE),
                    VirtualModule(VirtualModuleType.STEAM),
                    VirtualModule(VirtualModuleType.STEAM),
                    VirtualModule(VirtualModuleType.HOTWATER)
                )
            }
        }
    }
}
