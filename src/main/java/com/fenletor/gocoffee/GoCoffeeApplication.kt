/*
 * Stores the application context in a companion field for code that has no Context, then installs
 * Logger's Android adapter at process start.
 */
package com.fenletor.gocoffee

import android.app.Application
import android.content.Context

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class GoCoffeeApplication : Application() {
    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        Logger.addLogAdapter(AndroidLogAdapter())
    }
}
