package com.ua.selvirex.wearcamera.enums

/** Whether the shutter and recording sounds play. */
enum class SoundMode(val id: Int) {
    ON(0),
    OFF(1);

    companion object {
        /** An unknown id gives ON, so stepping by id + 1 wraps. */
        fun fromId(id: Int) = values().find { it.id == id } ?: ON
    }
}
