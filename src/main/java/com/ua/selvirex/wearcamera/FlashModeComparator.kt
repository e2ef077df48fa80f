/*
 * Orders FlashMode values by their id, ascending, so sorting a list of modes puts lower ids first.
 */
package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.enums.FlashMode
import java.util.Comparator

class FlashModeComparator : Comparator<FlashMode> {
    override fun compare(firstItem: FlashMode, secondItem: FlashMode): Int {
        val firstPriority = firstItem.id
        val secondPriority = secondItem.id
        return compareValues(firstPriority, secondPriority)
    }
}
