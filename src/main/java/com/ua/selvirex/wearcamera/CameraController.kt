package com.ua.selvirex.wearcamera

import android.content.Context
import android.os.Handler
import com.ua.selvirex.wearcamera.camera.CameraWrapper
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CurrentState
import com.ua.selvirex.wearcamera.enums.FileType

class CameraController(
	private val context: Context,
	private val prefs: AppPreferences
) {
	lateinit var cameraWrapper: CameraWrapper

	val cameraMode: CameraMode
		get() = cameraWrapper.cameraMode

	/**
	 * Ignored until cameraWrapper is assigned. Until then getCurrentState reports PREVIEW.
	 */
	fun setCurrentState(state: CurrentState) {
		if (::cameraWrapper.isInitialized) {
			cameraWrapper.currentState = state
		}
	}

	fun getCurrentState() =
		if (::cameraWrapper.isInitialized) cameraWrapper.currentState else CurrentState.PREVIEW

	fun release() {
		if (::cameraWrapper.isInitialized) {
			cameraWrapper.apply {
				this.releaseCamera()
				disable()
			}
		}
	}

	/**
	 * Requires cameraWrapper to be assigned already.
	 */
	fun applyFileType(fileType: FileType, saveToStorage: Boolean) {
		cameraWrapper.startVideoRecording(fileType, saveToStorage)
	}

	fun stopVideoRecording(onSuccess: () -> Unit) {
		// Does nothing, and never calls onSuccess, unless in video mode with preview started.
		cameraWrapper.let {camera->
			if(camera.cameraMode == CameraMode.VIDEO && camera.isPreviewStarted) {
				camera.apply {
					// When not recording yet, this starts recording: it sets RECORD_VIDEO and
					// restarts preview.
					if (cameraState != CameraWrapper.CameraState.RECORD_VIDEO) {
						cameraState = CameraWrapper.CameraState.RECORD_VIDEO
						startPreview()
						onSuccess()
						return
					}
					else {
						val passedTime = System.currentTimeMillis() - recordElapsedTime
						// A stop within one second of the start is delayed. For example, at 300 ms
						// it retries after 700 ms.
						if(passedTime < 1000) {
							// Handler() binds to the calling thread's looper, so the retry runs on
							// that thread.
							Handler().postDelayed(CountdownTickTask(this, onSuccess), 1000 - passedTime)
						}
						else {
							cameraState = CameraWrapper.CameraState.IDLE
							stopVideoRecording(true)
							onSuccess()
						}
					}
				}
			}
		}
	}
}
