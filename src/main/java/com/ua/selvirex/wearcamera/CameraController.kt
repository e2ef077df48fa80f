package com.ua.selvirex.wearcamera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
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

	/**
	 * Chooses between the Camera2 and the legacy camera implementation. Whether camera2 can be used
	 * is checked once and stored: every camera must support more than the LEGACY hardware level.
	 * Camera2 is then used unless the user turned it off.
	 */
	fun init() {
		if (!prefs.getBoolean(prefs.camera2CheckedKey)) {
			prefs.putBoolean(prefs.camera2SupportedKey, isCamera2Supported())
			prefs.putBoolean(prefs.camera2CheckedKey, true)
		}
		cameraWrapper = if (prefs.isCamera2Chosen) {
			Camera2Controller(context)
		} else {
			LegacyCameraWrapper(context)
		}
	}

	private fun isCamera2Supported(): Boolean {
		val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
		return try {
			manager.cameraIdList.isNotEmpty() && manager.cameraIdList.all { id ->
				val level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
				level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
			}
		} catch (e: Exception) {
			AppLogger.logException(e)
			false
		}
	}

	/**
	 * Asks the camera for a new location for the photos' GPS tags; ignored until cameraWrapper is
	 * assigned.
	 */
	fun startLocationUpdates() {
		if (::cameraWrapper.isInitialized) {
			cameraWrapper.startLocationUpdates()
		}
	}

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
	fun takePhoto(fileType: FileType, newSeries: Boolean) {
		cameraWrapper.takePhoto(fileType, newSeries)
	}

	fun toggleVideoRecording(onSuccess: () -> Unit) {
		// Does nothing, and never calls onSuccess, unless in video mode with preview started.
		cameraWrapper.let {camera->
			if(camera.cameraMode == CameraMode.VIDEO && camera.isPreviewStarted) {
				camera.apply {
					// When not recording yet, this starts recording: it sets RECORD_VIDEO and
					// calls startRecording.
					if (cameraState != CameraWrapper.CameraState.RECORD_VIDEO) {
						cameraState = CameraWrapper.CameraState.RECORD_VIDEO
						startRecording()
						onSuccess()
						return
					}
					else {
						val passedTime = System.currentTimeMillis() - recordStartTime
						// A stop within one second of the start is delayed. For example, at 300 ms
						// it retries after 700 ms.
						if(passedTime < 1000) {
							// Handler() binds to the calling thread's looper, so the retry runs on
							// that thread.
							Handler().postDelayed(StopRecordingTask(this, onSuccess), 1000 - passedTime)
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
