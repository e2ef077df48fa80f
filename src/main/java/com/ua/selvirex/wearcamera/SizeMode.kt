package com.ua.selvirex.wearcamera

enum class SizeMode {

    /**
     * Match parent size.
     */
    MATCH_PARENT,

    /**
     * Wrap content size.
     *
     */
    WRAP_CONTENT

}
