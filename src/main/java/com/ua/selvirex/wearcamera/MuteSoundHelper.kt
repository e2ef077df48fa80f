package com.ua.selvirex.wearcamera

import android.app.NotificationManager
import android.media.AudioManager
import android.os.Build

/** Silences the phone around a capture with sound off, and puts the sound back afterwards. */
class MuteSoundHelper {

    private var savedRingerMode = AudioManager.RINGER_MODE_NORMAL

    fun save(audioManager: AudioManager) {
        savedRingerMode = audioManager.ringerMode
    }

    /** The ringer mode can only be changed with notification-policy access from Android N on. */
    fun mute(audioManager: AudioManager, notificationManager: NotificationManager) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.isNotificationPolicyAccessGranted) {
            audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
        }
    }

    fun restore(audioManager: AudioManager) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0)
        // Only mute() changes the ringer mode, and only when it is allowed to
        if (audioManager.ringerMode != savedRingerMode) {
            audioManager.ringerMode = savedRingerMode
        }
    }
}
