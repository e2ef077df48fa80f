package com.ua.selvirex.wearcamera

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable

/**
 * The watch's one link to the phone, shared by the three watch screens (MainActivity.java calls it
 * wearClient, the Kotlin screens reach it as their view model's messenger). connect finds the
 * paired phone; messages go to that node. The phone's messages are heard by the fragments' own
 * MessageClient listeners.
 */
class WearMessenger private constructor() {

    private var context: Context? = null

    private var connected = false

    var connectedNode: Node? = null
        private set

    /** Finds the paired phone (a nearby one first) and hands it to the listener, or null when there is none. */
    fun connect(context: Context, listener: (Node?) -> Unit) {
        this.context = context.applicationContext
        Wearable.getNodeClient(context).connectedNodes
            .addOnSuccessListener { nodes ->
                connectedNode = nodes.firstOrNull { it.isNearby } ?: nodes.firstOrNull()
                connected = connectedNode != null
                listener(connectedNode)
            }
            .addOnFailureListener {
                AppLogger.logException(it)
                connectedNode = null
                connected = false
                listener(null)
            }
    }

    fun isConnected(): Boolean = connected

    fun requireConnectedNode(): Node = connectedNode ?: throw IllegalStateException("No phone connected")

    fun disconnect() {
        connected = false
        connectedNode = null
    }

    fun sendMessage(path: String) {
        sendMessage(path, ByteArray(0), null)
    }

    fun sendMessage(path: String, callback: ResultCallback) {
        sendMessage(path, ByteArray(0), callback)
    }

    private fun sendMessage(path: String, data: ByteArray, callback: ResultCallback?) {
        val node = connectedNode
        val context = context
        if (node == null || context == null) {
            callback?.onFailure(CommonStatusCodes.API_NOT_CONNECTED)
            return
        }
        Wearable.getMessageClient(context).sendMessage(node.id, path, data)
            .addOnSuccessListener { callback?.onSuccess() }
            .addOnFailureListener {
                AppLogger.logException(it)
                callback?.onFailure((it as? ApiException)?.statusCode ?: CommonStatusCodes.ERROR)
            }
    }

    /** Result of a send. */
    interface ResultCallback {
        fun onSuccess()
        fun onFailure(result: Int)
    }

    companion object {
        private val instance = WearMessenger()

        @JvmStatic
        fun getInstance(): WearMessenger = instance
    }
}
