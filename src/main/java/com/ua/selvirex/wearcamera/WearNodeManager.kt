package com.ua.selvirex.wearcamera

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable

/** The paired watches for onboarding: the connection, which watches have the watch app, and installing it. */
class WearNodeManager(private val context: Context) {
    private val wearManager = App.appComponent.wearManager()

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
        wearManager.findNodes(object : WearManager.NodesListener {
            override fun onSuccess(connectedNodes: List<Node>, topologyNodes: List<Node>) =
                if (connectedNodes.isEmpty()) listener.onNoNodes() else listener.onNodesLoaded(connectedNodes, topologyNodes)

            override fun onFailure() = listener.onNoNodes()
        })
    }

    /** Opens the app's store page on the watch; the result says whether the watch got the request. */
    fun installApp(activity: Activity, node: Node, listener: WearInstallListener) {
        wearManager.startRemoteApp(activity, node.id, object : WearManager.ResultListener {
            override fun onSuccess() = listener.onInstallSuccess()

            override fun onFailure() = listener.onInstallFailed()
        })
    }

    fun addCapabilityListener(listener: CapabilityClient.OnCapabilityChangedListener) =
        wearManager.registerCapabilityListener(listener)

    fun removeCapabilityListener(listener: CapabilityClient.OnCapabilityChangedListener) =
        wearManager.unregisterCapabilityListener(listener)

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
}
