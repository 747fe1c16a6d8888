/*
 * Gives a Boolean a YES/NO text form for debug output.
 */
package com.fenletor.gocoffee.utils

val Boolean.debug: String
    get() = if (this) "YES" else "NO"
