/*
 * Wraps one private SharedPreferences file with typed reads and writes for the camera app's
 * settings. Each key string is loaded from string resources once, at construction. Every getter
 * and setter goes through the generic get and put helpers. Enum settings are written as their id
 * by the save functions, and the getters for them return that raw int, so callers map ids back to
 * enums themselves.
 */
package com.ua.selvirex.wearcamera

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.net.toUri
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CameraType
import com.ua.selvirex.wearcamera.enums.FlashMode
import com.ua.selvirex.wearcamera.enums.OrientationMode
import com.ua.selvirex.wearcamera.enums.PreviewMode
import com.ua.selvirex.wearcamera.enums.SoundMode
import com.ua.selvirex.wearcamera.enums.TimeLapseMode
import com.ua.selvirex.wearcamera.enums.TimerMode
import com.ua.selvirex.wearcamera.enums.VideoQuality

class AppPreferences(context: Context) {

	/**
	 * The file name is fixed here, so every AppPreferences instance reads and writes the same
	 * store, whatever Context it is given.
	 */
	val prefs: SharedPreferences =
		context.getSharedPreferences("com.example.wearcamera_preferences", Context.MODE_PRIVATE)

	/**
	 * Keys come from resources, so changing a resource string moves the setting to a new key and
	 * values stored under the old key are no longer read.
	 */
	val firstStartKey = context.getString(R.string.isFirstStartKey)
	val camera2CheckedKey = context.getString(R.string.isCamera2CheckedKey)
	val camera2SupportedKey = context.getString(R.string.isCamera2SupportedKey)
	val useCamera2Key = context.getString(R.string.useCamera2Key)
	val listPreviewModeKey = context.getString(R.string.listPreviewModeKey)
	val storageUriKey = context.getString(R.string.storageUriKey)
	val tempStorageUriKey = context.getString(R.string.tempStorageUriKey)
	val cameraModeKey = context.getString(R.string.cameraModeKey)
	val cameraTypeKey = context.getString(R.string.cameraTypeKey)
	val photoFlashModeKey = context.getString(R.string.photoFlashModeKey)
	val videoFlashModeKey = context.getString(R.string.videoFlashModeKey)
	val storageModeKey = context.getString(R.string.storageModeKey)
	val timerModeKey = context.getString(R.string.timerModeKey)
	val timeLapseModeKey = context.getString(R.string.timeLapseModeKey)
	val soundModeKey = context.getString(R.string.soundModeKey)
	val watchVibrateModeKey = context.getString(R.string.watchVibrateModeKey)
	val orientationModeKey = context.getString(R.string.orientationModeKey)
	val previewModeKey = context.getString(R.string.previewModeKey)
	val backPhotoQualityKey = context.getString(R.string.backPhotoQualityKey)
	val frontPhotoQualityKey = context.getString(R.string.frontPhotoQualityKey)
	val wifiPreviewPhotoQualityKey = context.getString(R.string.wifiPreviewPhotoQualityKey)
	val blPreviewPhotoQualityKey = context.getString(R.string.blPreviewPhotoQualityKey)
	val backVideoQualityKey = context.getString(R.string.backVideoQualityKey)
	val frontVideoQualityKey = context.getString(R.string.frontVideoQualityKey)
	val zoomPercentKey = context.getString(R.string.zoomPercentKey)
	val saveLocationKey = context.getString(R.string.saveLocationKey)
	val licensedKey = context.getString(R.string.licensedKey)
	val startAppAmountKey = context.getString(R.string.startAppAmountKey)

	/**
	 * Null when nothing has been saved; saveStorageUri writes the string that this getter parses
	 * back with toUri.
	 */
	val storageUri: Uri?
		get() = getString(storageUriKey)?.toUri()

	/**
	 * No function in this class writes tempStorageUriKey, so this stays null unless a caller uses
	 * putString with that key.
	 */
	val tempStorageUri: Uri?
		get() = getString(tempStorageUriKey)?.toUri()

	fun saveStorageUri(uri: Uri) = putString(storageUriKey, uri.toString())

	/** The onboarding has not been finished yet. */
	var isFirstRun: Boolean
		get() = getBoolean(firstStartKey, true)
		set(value) = putBoolean(firstStartKey, value)

	/**
	 * Returns the id stored by saveCameraType, or 0 when none was saved.
	 */
	val cameraType
		get() = getInt(cameraTypeKey)

	/**
	 * Defaults to false, so it stays off until it is explicitly set to true.
	 */
	var isLocationEnabled: Boolean
		get() = getBoolean(saveLocationKey, false)
		set(value) = putBoolean(saveLocationKey, value)

	/** Camera2 is used where it is supported, unless the user turned it off. */
	val isCamera2Chosen
		get() = getBoolean(camera2SupportedKey) && getBoolean(useCamera2Key, true)

	var isLicensed: Boolean
		get() = getBoolean(licensedKey, false)
		set(value) = putBoolean(licensedKey, value)

	/**
	 * Returns -1 when no value is stored, unlike cameraType and previewMode, which fall back to 0.
	 */
	val backVideoQuality
		get() = getInt(backVideoQualityKey, -1)

	val frontVideoQuality
		get() = getInt(frontVideoQualityKey, -1)

	val previewMode: Int
		get() = getInt(previewModeKey)

	/**
	 * No setter for this key exists in this class, so it reads 0 unless a caller uses putInt.
	 */
	val listPreviewMode: Int
		get() = getInt(listPreviewModeKey)

	/**
	 * Default false, so a missing key reads as off; callers pass true where a setting should start
	 * enabled, as isFirstRun and the useCamera2Key check do.
	 */
	fun getBoolean(
		key: String,
		defaultValue: Boolean = false
	) =
		prefs.getBoolean(key, defaultValue)

	fun getInt(
		key: String,
		defaultValue: Int = 0
	) =
		prefs.getInt(key, defaultValue)

	fun getString(
		key: String,
		defaultValue: String? = null
	) =
		prefs.getString(key, defaultValue)

	/**
	 * apply updates the in-memory values at once, so a read right after a put sees the new value.
	 * It writes to disk in the background, so a failed disk write is not reported to the caller.
	 */
	fun putBoolean(key: String, value: Boolean) {
		prefs.edit().putBoolean(key, value).apply()
	}

	fun putInt(key: String, value: Int) {
		prefs.edit().putInt(key, value).apply()
	}

	fun putString(key: String, value: String) {
		prefs.edit().putString(key, value).apply()
	}

	/**
	 * Only the enum's id is stored, so changing an id value would make old stored settings map to
	 * a different choice.
	 */
	fun saveCameraType(cameraType: CameraType) = putInt(cameraTypeKey, cameraType.id)

	fun saveCameraMode(cameraMode: CameraMode) = putInt(cameraModeKey, cameraMode.id)

	fun saveSoundMode(soundMode: SoundMode) = putInt(soundModeKey, soundMode.id)

	fun savePreviewMode(previewMode: PreviewMode) = putInt(previewModeKey, previewMode.id)

	fun saveTimerMode(timerMode: TimerMode) = putInt(timerModeKey, timerMode.id)

	fun saveTimeLapseMode(timeLapseMode: TimeLapseMode) = putInt(timeLapseModeKey, timeLapseMode.id)

	fun savePhotoFlashMode(flashMode: FlashMode) = putInt(photoFlashModeKey, flashMode.id)

	fun saveVideoFlashMode(flashMode: FlashMode) = putInt(videoFlashModeKey, flashMode.id)

	fun saveOrientationMode(orientationMode: OrientationMode) = putInt(orientationModeKey, orientationMode.id)

	fun saveFrontVideoQuality(videoQuality: VideoQuality) = putInt(frontVideoQualityKey, videoQuality.id)

	fun saveBackVideoQuality(videoQuality: VideoQuality) = putInt(backVideoQualityKey, videoQuality.id)

	fun saveZoomPercent(zoomPercent: Int) = putInt(zoomPercentKey, zoomPercent)
}
