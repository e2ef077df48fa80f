package com.ua.selvirex.wearcamera.models

import android.net.Uri

/** A saved file as listed from the storage folder: name, document URI, MIME type, last-modified time. */
data class CustomFile(
    val name: String,
    val uri: Uri,
    val mimeType: String,
    val date: Long
) {
    fun isImage(): Boolean = mimeType.startsWith("image/")
}
