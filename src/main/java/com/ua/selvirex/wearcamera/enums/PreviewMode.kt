package com.ua.selvirex.wearcamera.enums

/** Where the preview is shown: on the watch (full screen or whole frame inside it) or on the phone. */
enum class PreviewMode(val id: Int, val isPreviewOnPhone: Boolean) {
    WATCH_FULL_SCREEN(0, false),
    WATCH_IN_SCREEN(1, false),
    PHONE_FULL_SCREEN(2, true);

    companion object {
        /** An unknown id gives WATCH_FULL_SCREEN, so stepping by id + 1 wraps. */
        fun fromId(id: Int) = values().find { it.id == id } ?: WATCH_FULL_SCREEN
    }
}
