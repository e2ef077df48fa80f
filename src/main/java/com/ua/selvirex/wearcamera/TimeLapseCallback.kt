package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.enums.CurrentState
import com.ua.selvirex.wearcamera.enums.FileType

/**
 * The endless countdown of /time_lapse: one shot at the end of every period. The first shot starts
 * a new series folder, the later ones go into the same folder. When /current_state_action/stop
 * ends the countdown (ticks still left), the series ends and the watch is told it stopped.
 */
class TimeLapseCallback(private val handler: CameraMessageHandler) : CountdownTimer.CountdownListener {

    private var newSeries = true

    override fun onCountdownTick(remaining: Int) {
    }

    override fun onCountdownFinished() {
        val cameraController = handler.cameraController
        if (handler.endlessTimer.remainingTicks > 0) {
            handler.sendMessage("/current_state_action/stop_success")
            cameraController.setCurrentState(CurrentState.PREVIEW)
            return
        }
        cameraController.takePhoto(FileType.TIME_LAPSE, newSeries)
        newSeries = false
    }

    override fun onStateChanged(enabled: Boolean) {
    }
}
