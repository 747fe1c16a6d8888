/*
 * Starts the Barista service on any broadcast it receives, unless Utils reports it already
 * running. It uses the application context rather than the context passed in, which is never read.
 */
package com.fenletor.gocoffee.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenletor.gocoffee.GoCoffeeApplication
import com.fenletor.gocoffee.eversys.service.Barista
import com.fenletor.gocoffee.utils.Utils

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (!Utils.isMyServiceRunning(GoCoffeeApplication.appContext, Barista::class.java))
            GoCoffeeApplication.appContext.startService(Intent(GoCoffeeApplication.appContext, Barista::class.java))
    }

}
