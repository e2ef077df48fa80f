package com.ua.selvirex.wearcamera.enums

/** Target sizes for decoded images, as the longest side in pixels. */
enum class ImageSize(private val px: Int) {
    LARGE(480);

    fun inPx(): Int = px
}
