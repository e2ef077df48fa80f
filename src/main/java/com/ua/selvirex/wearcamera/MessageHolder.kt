/*
 * Pairs a message text view with its optional sink and a visibility flag that starts false.
 */
package com.ua.selvirex.wearcamera

import android.widget.TextView

class MessageHolder(owner: MessageSink?, messageTextView: TextView) {
    val owner: MessageSink? = owner
    val messageView: TextView = messageTextView
    var visible: Boolean = false
}
