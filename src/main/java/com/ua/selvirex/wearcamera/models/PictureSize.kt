package com.ua.selvirex.wearcamera.models

/** A picture or preview size in pixels; equal when width and height are equal. */
data class PictureSize(val width: Int, val height: Int) {

    val key: Int
        get() = width * height

    val humanReadableName: String?
        get() = "${width}x$height"
}
