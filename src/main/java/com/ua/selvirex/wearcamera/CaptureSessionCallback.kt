/*
 * Handles the outcome of configuring a Camera2 capture session. The session is kept and the
 * repeating request started only while the preview is still started and the device and request
 * builder exist; otherwise CAMERA_DISCONNECTED is reported. A recorder that fails to start is
 * released, and START_RECORD_ERROR is reported with the exception message.
 */
package com.ua.selvirex.wearcamera

import android.hardware.camera2.CameraCaptureSession
import com.ua.selvirex.wearcamera.enums.CameraError

internal class CaptureSessionCallback(
	private val controller: Camera2Controller
) : CameraCaptureSession.StateCallback() {

	override fun onConfigured(session: CameraCaptureSession) {
		if (controller.isPreviewStarted && controller.cameraDevice != null && controller.previewRequestBuilder != null) {
			controller.captureSession = session
			Camera2Controller.startRepeatingRequest(controller)
			try {
				controller.recorderHolder.recorder?.start()
				// toggleVideoRecording measures its one-second minimum from this timestamp.
				controller.recordStartTime = System.currentTimeMillis()
			} catch (e: Exception) {
				AppLogger.logException(e)
				controller.recorderHolder.release()
				controller.reportErrorWithMessage(CameraError.START_RECORD_ERROR, e.message)
			}
		} else
			controller.reportError(CameraError.CAMERA_DISCONNECTED)
	}

	override fun onConfigureFailed(session: CameraCaptureSession) {
		controller.reportError(CameraError.CAMERA_CONFIGURATION_ERROR)
	}
}
