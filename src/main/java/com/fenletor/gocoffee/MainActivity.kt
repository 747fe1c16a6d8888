/*
 * Each telegram Barista posts on EventBus becomes a time-stamped Message. It is appended to the
 * incoming or outgoing queue that the matching adapter reads, and the adapter is then told of a
 * single insertion. The activity is registered from onCreate to onDestroy, so telegrams posted
 * outside that span never reach the lists.
 */
package com.fenletor.gocoffee

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout

import com.fenletor.gocoffee.eversys.service.Barista
import com.fenletor.gocoffee.other.Message
import com.fenletor.gocoffee.other.MessagesDataAdapter
import com.fenletor.gocoffee.utils.Utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Starts Barista as the boot receiver does and shows the telegrams received and sent. The lists
 * are made in code, so RecyclerView needs none of its own resources.
 */
class MainActivity : Activity() {
    /**
     * A LinkedList keeps insertion order, so the newest message sits at size - 1, the position the
     * subscribers report as inserted.
     */
    private val incomingMessages: Queue<Message> = LinkedList()
    private val outgoingMessages: Queue<Message> = LinkedList()
    private val incomingAdapter = MessagesDataAdapter(incomingMessages, Color.GREEN)
    private val outgoingAdapter = MessagesDataAdapter(outgoingMessages, Color.YELLOW)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 on both lists splits the column's height equally, however
            // many rows each holds.
            addView(messageList(incomingAdapter), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(messageList(outgoingAdapter), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // Registered before Barista may be started below, so telegrams posted from its start on
        // are received.
        EventBus.getDefault().register(this)

        // Skips the start when ActivityManager already lists a Barista service, since startService
        // on a running service would hand it one more start command.
        if (!Utils.isMyServiceRunning(this, Barista::class.java))
            startService(Intent(this, Barista::class.java))
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun messageList(messagesAdapter: MessagesDataAdapter) = RecyclerView(this).apply {
        layoutManager = LinearLayoutManager(this@MainActivity)
        adapter = messagesAdapter
    }

    /**
     * A new formatter per call gives hours down to milliseconds, e.g. 14:03:07.042, the shape
     * AppStartTest matches.
     */
    private fun now() = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())

    /**
     * MAIN delivers on the main thread whatever thread Barista posts from, so queue changes and
     * adapter notifications happen on the thread RecyclerView reads from.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Barista.Event.IncomingMessage) {
        incomingMessages.add(Message(now(), event.hexString))
        incomingAdapter.notifyItemInserted(incomingMessages.size - 1)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Barista.Event.OutgoingMessage) {
        outgoingMessages.add(Message(now(), event.hexString))
        outgoingAdapter.notifyItemInserted(outgoingMessages.size - 1)
    }
}
