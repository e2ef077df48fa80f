package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.models.CustomFile

object CustomFileUtils {
    /** The play badge is hidden on photos. */
    fun shouldHide(file: CustomFile) = file.isImage()
}
