/*
 * Turns string extras of a broadcast into events on the default EventBus. A productKey posts
 * DoProduct and takes priority. Otherwise pie, mi and mp together post a Telegram, with data
 * allowed to be null. Any other combination posts nothing, though every extra, null or not, is
 * still logged.
 */
package com.fenletor.gocoffee.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.orhanobut.logger.Logger
import com.fenletor.gocoffee.eversys.service.Barista

import org.greenrobot.eventbus.EventBus

class RemotePushReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // DoProduct: productKey
        // Telegram: pie + mi + mp + data

        val productKey = intent?.getStringExtra("productKey")
        val pie = intent?.getStringExtra("pie")
        val mi = intent?.getStringExtra("mi")
        val mp = intent?.getStringExtra("mp")
        val data = intent?.getStringExtra("data")

        if (productKey != null)
            EventBus.getDefault().post(Barista.Event.Input.DoProduct(productKey))
        else if (pie != null && mi != null && mp != null)
            EventBus.getDefault().post(Barista.Event.Input.Telegram(pie, mi, mp, data))

        Logger.d("$productKey $pie $mi $mp $data")
    }
}
