package com.fenletor.gocoffee.utils

import android.app.ActivityManager
import android.content.Context

object Utils {
    /**
     * Asks the system whether a service of this class is running in this app.
     */
    @Suppress("DEPRECATION")
    fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
