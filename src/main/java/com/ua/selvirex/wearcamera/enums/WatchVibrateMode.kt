package com.ua.selvirex.wearcamera.enums

/** Whether the watch vibrates on camera events; kept on the phone for the watch. */
enum class WatchVibrateMode(val id: Int) {
    ON(0),
    OFF(1)
}
