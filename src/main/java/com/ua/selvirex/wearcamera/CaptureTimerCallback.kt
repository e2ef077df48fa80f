package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.enums.CurrentState
import com.ua.selvirex.wearcamera.enums.FileType

/**
 * Self-timer of /take_photo and /video_record. When the countdown runs out, it does what the
 * command does without a timer. When /current_state_action/stop ends the countdown early (ticks
 * still left), nothing is captured and the watch is told the action stopped.
 */
class CaptureTimerCallback(private val handler: CameraMessageHandler) : CountdownTimer.CountdownListener {

    override fun onCountdownTick(remaining: Int) {
    }

    override fun onCountdownFinished() {
        val cameraController = handler.cameraController
        if (handler.endlessTimer.remainingTicks > 0) {
            handler.sendMessage("/current_state_action/stop_success")
            cameraController.setCurrentState(CurrentState.PREVIEW)
            return
        }
        when (cameraController.getCurrentState()) {
            CurrentState.PHOTO_TAKING -> {
                handler.sendMessage("/take_photo/start")
                cameraController.takePhoto(FileType.IMAGE, true)
            }

            CurrentState.VIDEO_RECORDING -> cameraController.toggleVideoRecording {
                handler.sendMessage("/video_record/start")
            }

            else -> {}
        }
    }

    override fun onStateChanged(enabled: Boolean) {
    }
}
