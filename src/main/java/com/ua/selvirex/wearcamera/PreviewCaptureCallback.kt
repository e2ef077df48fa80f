/*
 * After a still capture completes, plays the shutter sound unless the sound mode is OFF. It then
 * sends one capture that cancels the autofocus trigger and lets the owning Camera2Controller
 * finish the capture and restore its preview request. Next it restarts the repeating request with
 * the trigger idle and marks the capture callback's state as preview. A CameraAccessException is
 * logged and reported as START_PREVIEW_ERROR with the exception's reason.
 */
package com.ua.selvirex.wearcamera

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaActionSound
import com.ua.selvirex.wearcamera.enums.Camera2State
import com.ua.selvirex.wearcamera.enums.CameraError
import com.ua.selvirex.wearcamera.enums.SoundMode

internal class PreviewCaptureCallback(private val owner: Camera2Controller) : CameraCaptureSession.CaptureCallback() {

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        if (owner.soundMode != SoundMode.OFF) {
            MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
        }
        // When the session or the preview builder is null, nothing after the shutter sound runs,
        // and preview is not restarted.
        owner.captureSession?.let { captureSession ->
            owner.previewRequestBuilder?.run {
                try {
                    set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
                    captureSession.capture(build(), owner.captureCallback, owner.backgroundHandler)
                    owner.onCaptureFinished()
                    owner.restorePreviewRequest()
                    set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
                    captureSession.setRepeatingRequest(build(), owner.captureCallback, owner.backgroundHandler)
                    owner.captureCallback.state = Camera2State.STATE_PREVIEW
                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                    AppLogger.logException(e)
                    owner.reportErrorWithCode(CameraError.START_PREVIEW_ERROR, e.reason)
                }
            }
        }
    }
}
