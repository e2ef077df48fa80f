package com.ua.selvirex.wearcamera.enums

/** What the phone camera captures; the id is the value stored in the preferences and sent to the watch. */
enum class CameraMode(val id: Int) {
    PHOTO(0),
    VIDEO(1),
    TIME_LAPSE(2);

    companion object {
        /** An unknown id (also the one after the last) gives PHOTO, so stepping by id + 1 wraps. */
        fun fromId(id: Int) = values().find { it.id == id } ?: PHOTO
    }
}
