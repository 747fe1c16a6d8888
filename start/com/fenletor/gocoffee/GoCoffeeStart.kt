package com.fenletor.gocoffee

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import com.fenletor.gocoffee.eversys.service.Barista

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app in its host here, Robolectric, doing the host's part and no more: the sample
 * configuration into the Download folder, BOOT_COMPLETED to the app as its manifest registers,
 * the services that the app asks for started, the launcher launched; then it prints the app's log
 * lines and what the launcher shows. Not part of the test run (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class GoCoffeeStart {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The system's part: each service the app asked for is created and started, and destroyed once it stops itself. */
    private fun startRequestedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val service = Robolectric.buildService(Barista::class.java, intent).create().startCommand(0, 1)
            val deadline = System.currentTimeMillis() + 10_000
            while (!shadowOf(service.get()).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(50)
            idle()
            if (shadowOf(service.get()).isStoppedBySelf) service.destroy()
        }
    }

    @Test
    fun start() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        File("config").listFiles()!!.forEach { it.copyTo(File(downloads, it.name), overwrite = true) }

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        startRequestedServices()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        startRequestedServices()

        println("== log")
        ShadowLog.getLogs().forEach { println("${it.tag}: ${it.msg}") }
        println("== launcher: ${activity.title}")
        val lists = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        listOf("received", "sent").forEachIndexed { index, name ->
            val list = lists.getChildAt(index) as RecyclerView
            println("telegrams $name: ${list.adapter!!.itemCount}")
            (0 until list.childCount).map { list.getChildAt(it) }.forEach {
                println("  ${it.findViewById<TextView>(R.id.textView_message_time).text} ${it.findViewById<TextView>(R.id.textView_message).text}")
            }
        }
    }
}
