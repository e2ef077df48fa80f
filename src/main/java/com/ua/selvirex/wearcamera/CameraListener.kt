package com.ua.selvirex.wearcamera

import android.media.Image
import androidx.documentfile.provider.DocumentFile
import com.ua.selvirex.wearcamera.enums.CameraError

/**
 * Receives capture events: start, result file, error, completion, progress and image data.
 */
interface CameraListener {

	fun onStart()

	fun onResult(file: DocumentFile)

	fun onError(error: CameraError)

	fun onCaptureComplete()

	fun onProgress(progress: Int)

	fun onImageAvailable(image: Image?, data: ByteArray?)
}
