package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.camera.CameraWrapper

/**
 * A stop-recording request that came too soon after the start, run once the minimum recording time
 * has passed: stops the recording and reports success.
 */
class StopRecordingTask(
    private val wrapper: CameraWrapper,
    private val onSuccess: () -> Unit
) : Runnable {

    override fun run() {
        wrapper.cameraState = CameraWrapper.CameraState.IDLE
        wrapper.stopVideoRecording(true)
        onSuccess()
    }
}
