package com.ua.selvirex.wearcamera.enums

/** The watch link a preview size is kept for: Wi-Fi (cloud) or direct Bluetooth. */
enum class ConnectionType(val id: Int) {
    WIFI(0),
    BL(1)
}
