/*
 * Copies a collection into an array, using the reported size only as a first guess. The array is
 * trimmed if the iterator yields fewer elements and grows by about half whenever it yields more.
 * The first overload returns a plain Array<Any?>. The second fills the caller's array when it is
 * big enough, and otherwise allocates one with the same component type.
 */
package com.ua.selvirex.wearcamera

/**
 * A shared zero-length array, returned for every empty result so that empty collections allocate
 * nothing.
 */
private val EMPTY: Array<Any?> = arrayOfNulls(0)

internal fun Collection<*>.toArray(): Array<Any?> {
    val size: Int = this.size;
    if (size == 0) return EMPTY
    val iterator: Iterator<*> = iterator()
    if (!iterator.hasNext()) return EMPTY
    var result = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // more elements than expected: grow by half, capped at the maximum array size
            var newSize = (i * 3 + 1) ushr 1
            // For example, i = 10 grows to 31 ushr 1 = 15. newSize <= i only once i * 3 + 1 no
            // longer fits in 32 bits; the size then jumps to the cap, or the call throws if it is
            // already there.
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext())
            // The iterator ended early, so the array is cut to the elements read: size 5 with 3
            // elements gives length 3.
            return result.copyOf(i)
    }
}

internal fun Collection<*>.toArray(array: Array<Any?>): Array<Any?> {
    val size: Int = this.size;
    if (size == 0) {
        // Even an empty result nulls the first slot, so a reader of the passed array sees the end
        // at index 0.
        if (array.size > 0) array[0] = null
        return array
    }
    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }
    @Suppress("UNCHECKED_CAST")
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // more elements than expected: grow by half, capped at the maximum array size
            var newSize = (i * 3 + 1) ushr 1
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            if (result === array) {
                // we put null as a terminator only if we use the original array
                array[i] = null
                return array
            }
            // A grown or newly allocated array is cut to the i elements read.
            return result.copyOf(i)
        }
    }
}
