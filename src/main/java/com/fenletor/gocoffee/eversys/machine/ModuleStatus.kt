package com.fenletor.gocoffee.eversys.machine

/**
 * Decodes the two hex digits of a module status byte. Action looks a digit up by ordinal, and
 * Status looks it up by its value field. Both return Undef for digits with no entry.
 */
sealed class ModuleStatus {
    enum class Action {
        Idle,
        Queued,
        Suspended,
        Ending,
        EndCyc,
        Stopped,
        Started,
        Pumping,
        MilkInterrupt,
        CycleAborted,
        PwdrChute,
        CleanTabs,
        Preheat,
        Undef;

        companion object {
            fun init(hex: String): Action {
                // Example: "3" gives Ending; "D" is 13, Undef's own ordinal; "E" has no entry and
                // also yields Undef.
                return values[hex.toInt(16)] ?: Undef
            }

            private val values: Map<Int, Action> =
                mutableMapOf<Int, Action>().also {
                    for (vm in Action.values()) it[vm.ordinal] = vm
                }
        }
    }

    enum class Status(val value: Int) {
        NotReady(0),
        Ready(1),
        OnlyCoffeeUnitReady(2),
        OnlyMilkUnitReady(3),
        Undef(0xF);

        val canBeOrdered: Boolean
            get() = when (this) {
                // Only Ready, OnlyCoffeeUnitReady and OnlyMilkUnitReady allow ordering.
                NotReady, Undef -> false
                else -> true
            }

        companion object {
            fun init(hex: String): Status {
                // "F" is 15, Undef's value; the digits "4" to "E" have no entry and also yield
                // Undef.
                return values[hex.toInt(16)] ?: Undef
            }

            private val values: Map<Int, Status> =
                mutableMapOf<Int, Status>().also {
                    for (vm in Status.values()) it[vm.value] = vm
                }
        }
    }
}
