package com.ua.selvirex.wearcamera.enums

/**
 * The kinds of files the phone saves. Each has its own folder under the chosen storage folder,
 * its file extension and the MIME type used when the extension maps to none.
 */
enum class FileType(val folderName: String, val fileType: String, val mimeType: String) {
    IMAGE("Photo", "jpg", "image/jpeg"),
    TIME_LAPSE("TimeLapse", "jpg", "image/jpeg"),
    VIDEO("Video", "mp4", "video/mp4"),
    VIDEO_TEMP("VideoTemp", "mp4", "video/mp4")
}
