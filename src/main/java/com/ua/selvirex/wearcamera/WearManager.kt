package com.ua.selvirex.wearcamera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.wearable.intent.RemoteIntent
import java.util.concurrent.ConcurrentHashMap

/**
 * The phone's link to the watch over the wearable layer: sends messages, finds the nodes, watches
 * the watch app's capability. A node that is not nearby is reached through Wi-Fi (the cloud link).
 */
class WearManager(val context: Context) {

    interface ResultListener {
        fun onSuccess()
        fun onFailure()
    }

    interface NodesListener {
        fun onSuccess(connectedNodes: List<Node>, topologyNodes: List<Node>)
        fun onFailure()
    }

    /** The nodes seen by the last lookup, by id. */
    private val knownNodes = ConcurrentHashMap<String, Node>()

    fun send(nodeId: String, path: String, data: ByteArray, listener: ResultListener?) {
        Wearable.getMessageClient(context).sendMessage(nodeId, path, data)
            .addOnSuccessListener { listener?.onSuccess() }
            .addOnFailureListener { listener?.onFailure() }
    }

    /** False while the node has not been seen by a lookup. */
    fun isWifiNode(nodeId: String) = knownNodes[nodeId]?.isNearby == false

    /** For a null id: whether any node seen is reached through Wi-Fi. */
    fun isWifiConnected(nodeId: String?) =
        if (nodeId == null) knownNodes.values.any { !it.isNearby } else isWifiNode(nodeId)

    /** The connected nodes, and the nodes that have the watch app installed. */
    fun findNodes(listener: NodesListener) {
        Wearable.getNodeClient(context).connectedNodes
            .addOnSuccessListener { connectedNodes ->
                connectedNodes.forEach { knownNodes[it.id] = it }
                Wearable.getCapabilityClient(context)
                    .getCapability(CAPABILITY_WEAR_APP, CapabilityClient.FILTER_ALL)
                    .addOnSuccessListener { info -> listener.onSuccess(connectedNodes, info.nodes.toList()) }
                    .addOnFailureListener { listener.onFailure() }
            }
            .addOnFailureListener { listener.onFailure() }
    }

    /** Opens the app's store page on the watch; the result says whether the watch got the request. */
    fun startRemoteApp(activity: Activity, nodeId: String, listener: ResultListener) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (resultCode == RemoteIntent.RESULT_OK) listener.onSuccess() else listener.onFailure()
            }
        }
        RemoteIntent.startRemoteActivity(activity, intent, receiver, nodeId)
    }

    fun registerCapabilityListener(listener: CapabilityClient.OnCapabilityChangedListener) {
        Wearable.getCapabilityClient(context).addListener(listener, CAPABILITY_WEAR_APP)
    }

    fun unregisterCapabilityListener(listener: CapabilityClient.OnCapabilityChangedListener) {
        Wearable.getCapabilityClient(context).removeListener(listener, CAPABILITY_WEAR_APP)
    }

    companion object {
        /** Advertised by the watch app. */
        const val CAPABILITY_WEAR_APP = "verify_example_wear_camera_wear_app"
    }
}
