package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.enums.VideoQuality

/** The video qualities each camera supports (filled when the camera is prepared) and the stored choices. */
class VideoQualityHelper(val preferenceManager: AppPreferences) {

    var frontVideoQualities: List<VideoQuality> = emptyList()
    var backVideoQualities: List<VideoQuality> = emptyList()

    val qualities = StoredQualities()

    /** The stored quality ids, -1 while unset. */
    inner class StoredQualities {
        fun frontQuality() = preferenceManager.frontVideoQuality

        fun backQuality() = preferenceManager.backVideoQuality
    }
}
