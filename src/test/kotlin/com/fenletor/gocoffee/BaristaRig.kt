package com.fenletor.gocoffee

import android.content.Intent
import android.os.Environment
import android.os.Looper

import com.fenletor.gocoffee.eversys.core.Instructions
import com.fenletor.gocoffee.eversys.core.Instructions.CommandType
import com.fenletor.gocoffee.eversys.machine.Machine
import com.fenletor.gocoffee.eversys.service.Barista
import com.kevincheng.anserialport.Device

import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import standins.FakeCoffeeMachine

/** Waits, with real time, until the condition holds or the seconds are up. */
fun waitUntil(seconds: Long, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
}

/** Runs the block and returns what escaped any thread meanwhile, which a device would crash on. */
fun crashesDuring(block: () -> Unit): List<Throwable> {
    val crashes = CopyOnWriteArrayList<Throwable>()
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(previous) }
    return crashes
}

/**
 * Barista started as the system starts it, with the sample configuration; it stops at the expiry
 * check, and the rig goes on behind it as startup does: a Machine on the stand-in machine's
 * pseudo-terminal, Barista as its listener and in its machine field, then start().
 */
class BaristaRig : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val coffeeMachine = FakeCoffeeMachine()
    val events = CopyOnWriteArrayList<Barista.Event>()
    private val controller = Robolectric.buildService(Barista::class.java, Intent(app, Barista::class.java))
    val barista: Barista = controller.get()
    val machine: Machine
    private var closed = false

    init {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        File("config").listFiles()!!.forEach { it.copyTo(File(downloads, it.name), overwrite = true) }
        controller.create().startCommand(0, 1)
        waitFor("the expiry check") { shadowOf(barista).isStoppedBySelf }
        machine = Machine(Instructions.MachineModel.C2CAMEO, Device("ttyS3", coffeeMachine.appEnd), barista)
        Barista::class.java.getDeclaredField("machine").apply { isAccessible = true }.set(barista, machine)
        machine.start()
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onEvent(event: Barista.Event) {
        events.add(event)
    }

    /** Lets the device's clock run with real time while waiting, and the main thread work. */
    fun waitFor(what: String, seconds: Long = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue("waited for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    fun screens(image: String) = coffeeMachine.screens.filter { image in it.images }

    fun dismissals() = coffeeMachine.screens.count { it.command == CommandType.CustomScreen && it.mp == "0000" }

    /** The boot screen shown and dismissed: from then on the machine reads the status. */
    fun waitUntilBooted() {
        waitFor("the boot screen") { screens("boot_screen.jpg").isNotEmpty() }
        waitFor("its dismissal") { dismissals() > 0 }
    }

    /** Barista destroyed, as the system does once it stops; once only. */
    override fun close() {
        if (closed) return
        closed = true
        EventBus.getDefault().unregister(this)
        controller.destroy()
        coffeeMachine.close()
    }
}
