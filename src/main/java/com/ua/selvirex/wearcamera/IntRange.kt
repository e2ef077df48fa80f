/*
 * An inclusive Int range with step 1. Every empty range counts as equal to every other empty
 * range.
 */
package com.ua.selvirex.wearcamera

internal class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    override fun equals(other: Any?): Boolean {
        if (other is IntRange) {
            // For example, 5..3 equals 2..1, because both are empty.
            return isEmpty() && other.isEmpty() || first == other.first && last == other.last
        }
        return false
    }

    override fun hashCode(): Int {
        // All empty ranges hash to -1, which keeps hashCode consistent with equals.
        return if (isEmpty()) -1 else (31 * first + last)
    }

    override fun toString(): String = "$first..$last"

    override fun isEmpty(): Boolean = first > last

    companion object {
        private val EMPTY: IntRange = IntRange(1, 0)
    }
}
