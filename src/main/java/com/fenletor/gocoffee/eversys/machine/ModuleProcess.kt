/*
 * Decodes a process byte into a ModuleProcess. The byte becomes two hex digits, is parsed back to
 * an integer and is looked up in a map keyed by ordinal. Codes with no entry fall back to Undef.
 */
package com.fenletor.gocoffee.eversys.machine

enum class ModuleProcess {
    Coffee,
    Steam,
    HotWater,
    LearnWaterQnty,
    PowderTest,
    Clean,
    Rinse,
    ScreenRinse,
    ServicePos,
    DePressurize,
    EmptyBoiler,
    AdjPumpPress,
    FlowMeterTest,
    GrinderSensorTest,
    MotIni,
    MotIniRebootAbort,
    BrewMoveTest,
    MilkClean,
    OutletRinse,
    EmptyCofBoiler,
    GrinderAdjustMenu,
    TestBallDispenser,
    TestMilkPump,
    MilkReactorWarmup,
    ReducePressure,
    TestSecurityValve,
    DispenseBall,
    MilkDetectionTest,
    BrewTightnessTest,
    SteamBoilerAirPurge,
    DeblockGrinder,
    HotWaterTempCalibration,
    MilkInitRinse,
    ShortCalibration,
    Requested,
    Undef;

    companion object {
        fun init(hexByte: Byte): ModuleProcess {
            // Formatting first keeps negative bytes unsigned: -1 becomes "FF", which is 255 and
            // maps to Undef.
            val hex = hexByte.let { String.format("%02X", it) }

            return init(hex)
        }

        fun init(hex: String): ModuleProcess {
            // Example: "02" gives 2, HotWater's ordinal, and "40" has no entry, so it gives Undef.
            // Reordering the constants changes these codes.
            return values[hex.toInt(16)] ?: Undef
        }

        // Keyed by ordinal, except Undef which is keyed by 0xFF
        private val values: Map<Int, ModuleProcess> =
            mutableMapOf<Int, ModuleProcess>().also {
                for (vm in ModuleProcess.values())
                    // Undef is moved to 0xFF, so its ordinal 35 has no entry and also falls back
                    // to Undef.
                    it[if (vm == Undef) 0xFF else vm.ordinal] = vm
            }
    }
}
