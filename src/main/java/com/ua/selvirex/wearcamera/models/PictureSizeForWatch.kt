package com.ua.selvirex.wearcamera.models

/** One entry of a size list sent to the watch: its position in the list and the size. */
data class PictureSizeForWatch(val index: Int, val width: Int, val height: Int)
