/*
 * Iterates a progression from first by step and stops when it lands exactly on last. An empty
 * progression starts with hasNext false.
 */
package com.ua.selvirex.wearcamera

import java.util.NoSuchElementException

internal class IntProgressionIterator(first: Int, last: Int, step: Int) : IntIterator() {

    private val finalElement: Int = last
    private val step: Int = step
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private var next: Int = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        // last must be reachable from first in whole steps. For example, 1, 7 and step 3 yield 1,
        // 4, 7. An empty progression's next already equals last, so nextInt throws.
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
