/*
 * Converts a broadcast's string extras into a Barista telegram input event posted on the default
 * EventBus, then logs the values.
 */
package com.fenletor.gocoffee

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.orhanobut.logger.Logger
import com.fenletor.gocoffee.eversys.service.Barista

import org.greenrobot.eventbus.EventBus

class RemotePushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val pie: String? = intent?.getStringExtra("pie")
        val mi: String? = intent?.getStringExtra("mi")
        val mp: String? = intent?.getStringExtra("mp")
        val data: String? = intent?.getStringExtra("data")
        // The event is posted only when pie, mi and mp are all non-null; data may stay null, and a
        // null intent leaves all four null.
        if (pie != null && mi != null && mp != null)
            EventBus.getDefault().post(Barista.Event.Input.Telegram(pie = pie, mi = mi, mp = mp, data = data))

        // This runs whether or not an event was posted.
        Logger.d("$pie $mi $mp $data")
    }
}
