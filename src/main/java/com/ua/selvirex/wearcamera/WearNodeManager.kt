package com.ua.selvirex.wearcamera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.wearable.intent.RemoteIntent

/** The paired watches for onboarding: the connection, which watches have the watch app, and installing it. */
class WearNodeManager(private val context: Context) {
    var googleApiClient: GoogleApiClient? = null
        private set

    fun connect(context: Context, listener: WearConnectionListener) {
        val client = GoogleApiClient.Builder(context.applicationContext)
            .addApi(Wearable.API)
            .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                override fun onConnected(connectionHint: Bundle?) = listener.onConnected()

                override fun onConnectionSuspended(cause: Int) {
                    listener.onConnectionSuspended()
                    if (listener.reconnect) googleApiClient?.connect()
                }
            })
            .addOnConnectionFailedListener { listener.onConnectionFailed(it) }
            .build()
        googleApiClient = client
        client.connect()
    }

    /** All connected watches, and those of them that advertise the watch app's capability. */
    fun loadNodes(listener: WearNodesListener) {
        Wearable.getNodeClient(context).connectedNodes
            .addOnSuccessListener { allNodes ->
                if (allNodes.isEmpty()) {
                    listener.onNoNodes()
                    return@addOnSuccessListener
                }
                Wearable.getCapabilityClient(context).getCapability(WEAR_APP_CAPABILITY, CapabilityClient.FILTER_ALL)
                    .addOnSuccessListener { listener.onNodesLoaded(allNodes, it.nodes.toList()) }
                    .addOnFailureListener { listener.onNoNodes() }
            }
            .addOnFailureListener { listener.onNoNodes() }
    }

    /** Opens the app's store page on the watch; the result says whether the watch got the request. */
    fun installApp(activity: Activity, node: Node, listener: WearInstallListener) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (resultCode == RemoteIntent.RESULT_OK) listener.onInstallSuccess() else listener.onInstallFailed()
            }
        }
        RemoteIntent.startRemoteActivity(activity, intent, receiver, node.id)
    }

    fun addCapabilityListener(listener: CapabilityClient.OnCapabilityChangedListener) {
        Wearable.getCapabilityClient(context).addListener(listener, WEAR_APP_CAPABILITY)
    }

    fun removeCapabilityListener(listener: CapabilityClient.OnCapabilityChangedListener) {
        Wearable.getCapabilityClient(context).removeListener(listener, WEAR_APP_CAPABILITY)
    }

    /** Connection callbacks; with [reconnect] the client connects again after a suspension. */
    abstract class WearConnectionListener(val reconnect: Boolean) {
        abstract fun onConnected()

        abstract fun onConnectionFailed(result: ConnectionResult)

        abstract fun onConnectionSuspended()
    }

    interface WearNodesListener {
        fun onNodesLoaded(allNodes: List<Node>, capabilityNodes: List<Node>)

        fun onNoNodes()
    }

    interface WearInstallListener {
        fun onInstallSuccess()

        fun onInstallFailed()
    }

    companion object {
        private const val WEAR_APP_CAPABILITY = "verify_example_wear_camera_wear_app"
    }
}
