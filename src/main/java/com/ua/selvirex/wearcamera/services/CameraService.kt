package com.ua.selvirex.wearcamera.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.android.gms.wearable.Node
import com.ua.selvirex.wearcamera.App
import com.ua.selvirex.wearcamera.CameraMessageHandler
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.ServiceLifecycleOwner
import com.ua.selvirex.wearcamera.WearManager

/**
 * Runs the phone camera for the watch node that asked for it, in the foreground, while no screen of
 * the app is shown. Its CameraMessageHandler answers the watch's start request and handles the watch's
 * commands until the service stops.
 */
class CameraService : Service() {

    private val lifecycleOwner = ServiceLifecycleOwner()

    private var handler: CameraMessageHandler? = null

    private var destroyed = false

    override fun onCreate() {
        lifecycleOwner.onCreate()
        super.onCreate()
        startForeground()
    }

    /**
     * The first start finds the watch node and builds the handler, which answers the watch. A later
     * start request, while the handler runs, only gets the answer again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lifecycleOwner.onStart()
        val nodeId = intent?.getStringExtra(EXTRA_NODE_ID)
        val handler = handler
        if (handler != null) {
            handler.verifySetup()
        } else if (nodeId != null) {
            findNode(nodeId)
        } else {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun findNode(nodeId: String) {
        App.appComponent.wearManager().findNodes(object : WearManager.NodesListener {
            override fun onSuccess(connectedNodes: List<Node>, topologyNodes: List<Node>) {
                val node = connectedNodes.find { it.id == nodeId }
                if (node == null) {
                    stopSelf()
                } else if (handler == null && !destroyed) {
                    handler = CameraMessageHandler(this@CameraService, lifecycleOwner, node)
                }
            }

            override fun onFailure() {
                stopSelf()
            }
        })
    }

    override fun onDestroy() {
        destroyed = true
        lifecycleOwner.onDestroy()
        handler?.release()
        handler = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.camera_service_channel),
                NotificationManager.IMPORTANCE_LOW
            )
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.camera_service_running))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val EXTRA_NODE_ID = "node_id"
        private const val CHANNEL_ID = "camera_service"
        private const val NOTIFICATION_ID = 1

        fun createIntent(context: Context, nodeId: String) =
            Intent(context, CameraService::class.java).putExtra(EXTRA_NODE_ID, nodeId)
    }
}
