package com.ua.selvirex.wearcamera.services

import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import java.util.Scanner

/**
 * Receives the watch's messages while the camera service is not running (declared in the manifest).
 * The watch's start request "/start_app" starts CameraService for the watch node that sent it;
 * "/stop_app <node>", sent when the watch screen pauses, stops it. Every other message is for the
 * running service.
 */
class WatchMessageListenerService : WearableListenerService() {

    override fun onMessageReceived(messageEvent: MessageEvent) {
        val scanner = Scanner(messageEvent.path)
        if (!scanner.hasNext()) return
        when (scanner.next()) {
            START_APP -> ContextCompat.startForegroundService(
                this,
                CameraService.createIntent(this, messageEvent.sourceNodeId)
            )

            STOP_APP -> stopService(Intent(this, CameraService::class.java))
        }
    }

    companion object {
        const val START_APP = "/start_app"
        const val STOP_APP = "/stop_app"
    }
}
