package com.ua.selvirex.wearcamera

import android.hardware.Camera
import com.ua.selvirex.wearcamera.enums.FileType

/**
 * Receives the JPEG of a legacy capture: saves it, reports the saved file, restarts the preview
 * (which the capture stopped), allows the next capture and undoes the muting done for it.
 */
@Suppress("DEPRECATION")
class PhotoCaptureCallback(
    private val wrapper: LegacyCameraWrapper,
    private val fileType: FileType,
    private val newSeries: Boolean,
    private val disableSound: Boolean
) : Camera.PictureCallback {

    override fun onPictureTaken(data: ByteArray, camera: Camera) {
        wrapper.saveImage(fileType, newSeries, data)?.let { file ->
            wrapper.cameraListener.onResult(file)
        }
        try {
            camera.startPreview()
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
        wrapper.captureReady = true
        if (disableSound) {
            wrapper.setSoundMuted(false)
        }
    }
}
