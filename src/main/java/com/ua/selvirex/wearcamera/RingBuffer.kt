/*
 * Bare fields for a ring buffer: a storage array, a head index and a size.
 */
package com.ua.selvirex.wearcamera

internal open class RingBuffer<T> {
    @JvmField
    var elements: Array<T?>? = null

    @JvmField
    var head: Int = 0

    @JvmField
    var size: Int = 0
}
