/*
 * Walks an array from index 0 upward, returning each element once; hasNext turns false when the
 * index reaches the size.
 */
package com.ua.selvirex.wearcamera

import java.util.NoSuchElementException

internal class ArrayIterator<out T>(private val array: Array<out T>) : Iterator<T> {
    private var index = 0
    override fun hasNext() = index < array.size
    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the increment, so a failed call leaves the position at the end.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
