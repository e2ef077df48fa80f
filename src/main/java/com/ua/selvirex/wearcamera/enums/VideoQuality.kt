package com.ua.selvirex.wearcamera.enums

/** Recording size. Each camera type offers its own list; the id is stored per camera and sent to the watch. */
enum class VideoQuality(val id: Int, val width: Int, val height: Int, val qualityName: String) {
    UHD(0, 3840, 2160, "2160p"),
    FULL_HD(1, 1920, 1080, "1080p"),
    HD(2, 1280, 720, "720p"),
    SD(3, 720, 480, "480p");

    companion object {
        fun forCameraType(cameraType: CameraType): List<VideoQuality> = when (cameraType) {
            CameraType.BACK -> listOf(UHD, FULL_HD, HD, SD)
            CameraType.FRONT -> listOf(FULL_HD, HD, SD)
        }

        fun getDefault(cameraType: CameraType) = HD

        /** An id the camera type does not offer (-1 while nothing is stored) gives its default. */
        fun fromId(cameraType: CameraType, id: Int) =
            forCameraType(cameraType).find { it.id == id } ?: getDefault(cameraType)
    }
}
