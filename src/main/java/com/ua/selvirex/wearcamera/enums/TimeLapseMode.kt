package com.ua.selvirex.wearcamera.enums

/** Interval between two time-lapse shots. */
enum class TimeLapseMode(val id: Int, val seconds: Int) {
    ON_1(0, 1),
    ON_3(1, 3),
    ON_5(2, 5),
    ON_10(3, 10),
    ON_30(4, 30),
    ON_60(5, 60);

    companion object {
        /** An unknown id gives the first interval, so stepping by id + 1 wraps. */
        fun fromId(id: Int) = values().find { it.id == id } ?: ON_1

        /** An unknown stored value gives the default, ON_3. */
        fun fromValue(value: Int) = values().find { it.id == value } ?: ON_3
    }
}
