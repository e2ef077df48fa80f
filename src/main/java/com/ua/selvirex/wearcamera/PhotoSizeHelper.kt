/*
 * Chooses and stores picture sizes for the front and back cameras and preview sizes for WIFI and
 * BL connections. The size lists are filled once per camera through setSizes and
 * setSupportedSizes, and they must be filled before the load methods run. The load methods read a
 * "WxH" string from AppPreferences, with "0x0" as the unset default. They match it against the
 * camera's list or against the sizes both cameras support. An unset value makes them pick a
 * default and write it back, so later loads return the same choice.
 */
package com.ua.selvirex.wearcamera

import android.content.Context
import com.ua.selvirex.wearcamera.enums.CameraType
import com.ua.selvirex.wearcamera.enums.CameraType.BACK
import com.ua.selvirex.wearcamera.enums.CameraType.FRONT
import com.ua.selvirex.wearcamera.enums.ConnectionType
import com.ua.selvirex.wearcamera.models.PictureSize

class PhotoSizeHelper(context: Context, val prefs: AppPreferences) {

    /**
     * Sizes each camera supports; their intersection supplies the connection preview sizes.
     */
    var frontSupportedSizes: List<PictureSize> = mutableListOf()
    var backSupportedSizes: List<PictureSize> = mutableListOf()

    /**
     * Sizes offered per camera for saved photo quality.
     */
    var frontSizes: List<PictureSize> = mutableListOf()
    var backSizes: List<PictureSize> = mutableListOf()

    fun getSizes(cameraType: CameraType): List<PictureSize> {
        return when (cameraType) {
            FRONT -> frontSizes
            BACK -> backSizes
        }
    }

    fun setSizes(cameraType: CameraType, sizeList: List<PictureSize>) {
        // A list is stored only while the current one is empty, so the first non-empty list per
        // camera wins and later calls are ignored.
        if (cameraType == FRONT && frontSizes.isEmpty()) {
            frontSizes = sizeList
        } else if (cameraType == BACK && backSizes.isEmpty()) {
            backSizes = sizeList
        }
    }

    fun setSupportedSizes(cameraType: CameraType, sizeList: List<PictureSize>) {
        if (cameraType == FRONT && frontSupportedSizes.isEmpty()) {
            frontSupportedSizes = sizeList
        } else if (cameraType == BACK && backSupportedSizes.isEmpty()) {
            backSupportedSizes = sizeList
        }
    }

    /**
     * A missing preference and a null read both become "0x0", which matchCameraSize treats as
     * unset.
     */
    fun loadSavedSize(cameraType: CameraType): PictureSize {
        return when (cameraType) {
            FRONT -> matchCameraSize(
                prefs.getString(prefs.frontPhotoQualityKey, "0x0")
                    ?: "0x0", cameraType
            )
            BACK -> matchCameraSize(
                prefs.getString(prefs.backPhotoQualityKey, "0x0")
                    ?: "0x0", cameraType
            )
        }
    }

    fun loadConnectionSize(connectionType: ConnectionType): PictureSize {
        return when (connectionType) {
            ConnectionType.WIFI -> {
                matchConnectionSize(
                    prefs.getString(prefs.wifiPreviewPhotoQualityKey, "0x0")
                        ?: "0x0", connectionType
                )
            }
            ConnectionType.BL -> {
                matchConnectionSize(
                    prefs.getString(prefs.blPreviewPhotoQualityKey, "0x0")
                        ?: "0x0", connectionType
                )
            }
        }
    }

    fun matchConnectionSize(size: String, type: ConnectionType): PictureSize {
        // Splits "640x480" into ["640", "480"]; the string must hold two integers separated by x,
        // or the indexing and toInt below throw.
        val values = size.split("x".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val width = values[0].toInt()
        val height = values[1].toInt()
        val commonSizes = getCommonSizes()
        // Width cap for the default preview size: 176 for WIFI and 320 for BL.
        val maxWidth = if (type == ConnectionType.WIFI) 176 else 320
        // Common sizes are sorted by ascending area, so this picks the smallest fitting size; e.g.
        // from [176x144, 320x240, 640x480], both WIFI and BL pick 176x144. If none fits, the
        // largest-area common size is used.
        val bestPreviewSize = commonSizes.firstOrNull { it.width <= maxWidth }
            ?: commonSizes.last()
        // A zero width or height means nothing was saved, so the default is stored and the next
        // load matches it directly.
        if (width == 0 || height == 0) {
            saveConnectionSize(type, bestPreviewSize)
            return bestPreviewSize
        }

        // A saved size that is no longer among the common sizes falls back to the default without
        // overwriting the preference.
        return commonSizes.firstOrNull { it.width == width && it.height == height }
            ?: bestPreviewSize
    }

    fun matchCameraSize(size: String, type: CameraType): PictureSize {
        val values = size.split("x".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val width = values[0].toInt()
        val height = values[1].toInt()
        val listSize = getSizes(type)
        // The photo default is the largest-area size, e.g. 1920x1080 over 1280x720.
        val bestPreviewSize: PictureSize = listSize.maxByOrNull { it.width * it.height }
            ?: listSize[0]

        if (width == 0 || height == 0) {
            saveCameraSize(type, bestPreviewSize)
            return bestPreviewSize
        }

        // Both dimensions must match exactly; a saved size not in the list yields the largest size
        // but stays stored.
        return listSize.firstOrNull { it.width == width && it.height == height }
            ?: bestPreviewSize
    }

    // Sizes supported by both cameras, smallest area first, at most four.
    fun getCommonSizes(): List<PictureSize> {
        // intersect keeps the back list's order and uses PictureSize equality for membership; the
        // sort then reorders by area before the first four are taken.
        return backSupportedSizes.intersect(frontSupportedSizes)
            .sortedWith(AreaComparator())
            .take(4)
    }

    /**
     * Writes "WxH", the format the match methods parse, under the key for the connection type.
     */
    fun saveConnectionSize(connectionType: ConnectionType, size: PictureSize) {
        when (connectionType) {
            ConnectionType.WIFI -> {
                prefs.putString(
                    prefs.wifiPreviewPhotoQualityKey, size.width.toString() + "x" + size.height
                )
            }
            ConnectionType.BL -> {
                prefs.putString(
                    prefs.blPreviewPhotoQualityKey, size.width.toString() + "x" + size.height
                )
            }
        }
    }

    fun saveCameraSize(type: CameraType, size: PictureSize) {
        when (type) {
            FRONT -> prefs.putString(prefs.frontPhotoQualityKey, size.width.toString() + "x" + size.height)
            BACK -> prefs.putString(prefs.backPhotoQualityKey, size.width.toString() + "x" + size.height)
        }
    }

    class AreaComparator : Comparator<PictureSize> {
        override fun compare(o1: PictureSize, o2: PictureSize): Int {
            // Orders by width times height, ascending; 320x240 (76800) sorts before 640x480
            // (307200), and sortedWith keeps ties in input order.
            return compareValues(o1.width * o1.height, o2.width * o2.height)
        }
    }
}
