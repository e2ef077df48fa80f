package com.ua.selvirex.wearcamera.enums

/** How photos and videos are oriented: following the device, or fixed. */
enum class OrientationMode(val id: Int) {
    AUTO_ROTATE(0),
    VERTICAL(1),
    HORIZONTAL(2);

    companion object {
        /** An unknown id gives AUTO_ROTATE, so stepping by id + 1 wraps. */
        fun fromId(id: Int) = values().find { it.id == id } ?: AUTO_ROTATE
    }
}
