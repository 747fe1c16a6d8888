/*
 * Shows a queue of messages in a RecyclerView, one inflated row per element, with both text views
 * tinted in the constructor's color. The adapter reads the queue live, so the item count and
 * positions follow whatever the queue holds at bind time. Changes to the queue need a notify call
 * from the caller before the list redraws.
 */
package com.fenletor.gocoffee.other

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fenletor.gocoffee.R

import java.util.Queue

class MessagesDataAdapter(private val dataSet: Queue<Message>, private val textColor: Int): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val time: TextView = view.findViewById(R.id.textView_message_time)
        val message: TextView = view.findViewById(R.id.textView_message)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.viewgroup_message, parent, false)
        val messageView = MessageViewHolder(v)
        // The color is set once per holder at creation, not on each bind, since every row uses the
        // same color.
        messageView.time.setTextColor(textColor)
        messageView.message.setTextColor(textColor)
        return messageView
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = getItem(position)

        if (data != null) {
            if (holder is MessageViewHolder) {
                holder.time.text = data.date
                holder.message.text = data.message
            }
        }
    }

    /**
     * Returns null for out-of-range positions. A Queue has no index access, so elementAt walks
     * from the head, costing O(index) per bind.
     */
    private fun getItem(index: Int): Message? {
        if (index < 0 || dataSet.isEmpty() || index >= dataSet.size) {
            return null
        }
        return dataSet.elementAt(index)
    }
}
