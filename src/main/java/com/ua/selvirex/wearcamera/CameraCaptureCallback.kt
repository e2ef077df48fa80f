/*
 * Runs the camera2 lock-and-capture handshake by reading autofocus and auto-exposure states from
 * each partial and final capture result. Both capture callbacks feed processResult. It moves state
 * from LOCKING to CAPTURING and calls onCaptureReady on arrival; when exposure has not settled, it
 * goes through LOCKED, PRECAPTURE and WAITING first. Callers start the sequence by setting state
 * to STATE_LOCKING, and results in any other state are ignored. The precapture path reaches into
 * the owning controller for its session, request builder and handler, so it works only on a
 * Camera2Controller.ControllerCaptureCallback.
 */
package com.ua.selvirex.wearcamera

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import com.ua.selvirex.wearcamera.enums.Camera2State.STATE_CAPTURING
import com.ua.selvirex.wearcamera.enums.Camera2State.STATE_LOCKED
import com.ua.selvirex.wearcamera.enums.Camera2State.STATE_LOCKING
import com.ua.selvirex.wearcamera.enums.Camera2State.STATE_PRECAPTURE
import com.ua.selvirex.wearcamera.enums.Camera2State.STATE_PREVIEW
import com.ua.selvirex.wearcamera.enums.Camera2State.STATE_WAITING
import com.ua.selvirex.wearcamera.enums.CameraError
import com.ua.selvirex.wearcamera.enums.FileType

abstract class CameraCaptureCallback : CameraCaptureSession.CaptureCallback() {
    /**
     * Current step of the handshake; it starts at preview, where results are ignored until state
     * is set to locking.
     */
    var state = STATE_PREVIEW
    var newSeries = false
    var fileType: FileType = FileType.IMAGE

    abstract fun onCaptureReady()

    fun processResult(result: CaptureResult) {
        when (state) {
            STATE_LOCKING -> {
                // A result with no AF state cannot be judged, so it is skipped and a later result
                // is awaited.
                val afState = result.get(CaptureResult.CONTROL_AF_STATE) ?: return
                // Focus counts as settled when AF is inactive or locked, whether focused or not;
                // any scanning state keeps waiting for later results.
                if (afState != CaptureResult.CONTROL_AF_STATE_INACTIVE &&
                    afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED &&
                    afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                ) {
                    return
                }
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                // A missing AE state is treated as converged, so results without exposure data go
                // straight to capture.
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    state = STATE_CAPTURING
                    onCaptureReady()
                } else {
                    // Exposure has not converged, e.g. AE is still searching, so a one-shot
                    // precapture trigger is sent to let the device meter before the shot.
                    state = STATE_LOCKED
                    // The cast throws ClassCastException unless this callback is a
                    // ControllerCaptureCallback.
                    val controller = (this as Camera2Controller.ControllerCaptureCallback).controller
                    // If the preview is stopped or the session or builder is missing, the state
                    // stays LOCKED and no trigger is sent.
                    if (!controller.isPreviewStarted) return
                    val captureSession = controller.captureSession ?: return
                    val captureBuilder = controller.previewRequestBuilder ?: return
                    try {
                        captureBuilder.set(
                            CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                            CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START
                        )
                        // Tell #captureCallback to wait for the precapture sequence to be set.
                        controller.captureCallback.state = STATE_PRECAPTURE
                        captureSession.capture(
                            captureBuilder.build(), controller.captureCallback,
                            controller.backgroundHandler
                        )
                        // The trigger goes back to idle after the capture is queued, so later
                        // requests built from the same builder don't start precapture again.
                        captureBuilder.set(
                            CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                            CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE
                        )
                    } catch (e: CameraAccessException) {
                        // Access failures are logged and reported with the exception's reason
                        // code; any state set before the failure is not undone.
                        e.printStackTrace()
                        AppLogger.logException(e)
                        controller.reportErrorWithCode(CameraError.PRE_CAPTURE_ERROR, e.reason)
                    }
                }
            }
            STATE_PRECAPTURE -> {
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                // Waits until AE reports precapture, flash required or converged, or reports
                // nothing, which shows the trigger has taken effect.
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    state = STATE_WAITING
                }
            }
            STATE_WAITING -> {
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                // Leaves waiting once AE is in any state but PRECAPTURE; e.g. a PRECAPTURE result
                // moves to WAITING, then a CONVERGED result moves to CAPTURING and calls
                // onCaptureReady.
                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    state = STATE_CAPTURING
                    onCaptureReady()
                }
            }
            else -> {}
        }
    }

    /**
     * Final results run through the same state machine as partial ones, so a transition happens on
     * whichever result arrives first.
     */
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        processResult(result)
    }

    override fun onCaptureProgressed(
        session: CameraCaptureSession,
        request: CaptureRequest,
        partialResult: CaptureResult
    ) {
        processResult(partialResult)
    }
}
