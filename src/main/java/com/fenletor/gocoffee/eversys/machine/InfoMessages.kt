package com.fenletor.gocoffee.eversys.machine

/**
 * Holds a list of message codes and a change flag. Reading latest returns the flag and then clears
 * it. toString shows each code as the prefix plus three digits, e.g. prefix "W" and 7 give
 * "W-007".
 */
class InfoMessages(
    prefix: String,
    initData: List<Int>?,
) {
    private val format: String = "$prefix-%03d"
    private var _latest: Boolean = false

    var value: List<Int> = initData ?: emptyList()

    // Set by a change and kept until read; reading clears the flag
    val latest: Boolean
        get() {
            val ret = _latest
            _latest = false

            return ret
        }

    fun update(messages: List<Int>) {
        val oldValue = value
        value = messages
        // The flag stays set until read. A same-size list holding the same codes in another order
        // does not set it.
        _latest = _latest || oldValue.size != value.size || !oldValue.containsAll(value)
    }

    override fun toString(): String = if (value.isNotEmpty()) {
        "[${value.map { format.format(it) }.joinToString(", ")}]"
    } else "[empty]"
}
