package com.ua.selvirex.wearcamera

import android.media.Image
import androidx.documentfile.provider.DocumentFile
import com.ua.selvirex.wearcamera.enums.CameraError

/**
 * Receives camera events: camera started, result file, error, surface destroyed, device rotation
 * and preview frames.
 */
interface CameraListener {

	fun onCameraStarted()

	fun onResult(file: DocumentFile)

	fun onError(error: CameraError)

	fun onSurfaceDestroyed()

	fun onDeviceRotation(rotation: Int)

	fun onPreviewFrame(image: Image?, data: ByteArray?)
}
