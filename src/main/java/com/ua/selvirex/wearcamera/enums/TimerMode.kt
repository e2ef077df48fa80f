package com.ua.selvirex.wearcamera.enums

/** Self-timer before a photo or a recording starts. */
enum class TimerMode(val id: Int, val seconds: Int) {
    OFF(0, 0),
    ON_3(1, 3),
    ON_5(2, 5),
    ON_10(3, 10);

    companion object {
        /** An unknown id gives OFF, so stepping by id + 1 wraps. */
        fun fromId(id: Int) = values().find { it.id == id } ?: OFF
    }
}
