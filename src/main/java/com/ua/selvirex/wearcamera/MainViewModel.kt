package com.ua.selvirex.wearcamera

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.ua.selvirex.wearcamera.enums.CurrentState
import com.ua.selvirex.wearcamera.models.Settings
import com.ua.selvirex.wearcamera.screens.MainActivity

/**
 * The watch screens' view model, shared by the screen and its fragments (activity scope): the link
 * to the phone, the camera settings the phone sent on start, the phone's capture state and the
 * preview's pause state.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    val messenger: WearMessenger = WearMessenger.getInstance()

    /** The settings from the phone's /start_camera/success. */
    val settings = MutableLiveData<Settings?>()

    /** What the phone camera is doing, read from the settings' id and then from the phone's replies. */
    val state = MutableLiveData(CurrentState.PREVIEW)

    /** screens.MainActivity reads the state as cameraState.currentState. */
    val cameraState = CameraState()

    /** While true, preview frames from the phone are not shown. */
    var previewPaused = false

    /** When the last preview frame was shown; 0 until the first frame after a start or a pause. */
    var lastPreviewTime = 0L

    private val notificationManager =
        application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Tells that the phone keeps recording (video or time-lapse) after the watch screen is left. */
    fun showCameraRunningNotification(state: CurrentState) {
        val context = getApplication<Application>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.camera_running_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val intent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val icon =
            if (state == CurrentState.VIDEO_RECORDING) R.drawable.ic_baseline_videocam_24 else R.drawable.ic_baseline_timelapse_24
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(context.getString(R.string.recording))
            .setContentText(context.getString(R.string.camera_running_text))
            .setContentIntent(intent)
            .setOngoing(true)
            .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun removeCameraNotifications() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    inner class CameraState {
        val currentState: CurrentState get() = state.value ?: CurrentState.PREVIEW
    }

    companion object {
        private const val CHANNEL_ID = "camera_running"
        private const val NOTIFICATION_ID = 1
    }
}
