package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.enums.FlashMode
import java.util.Comparator

class FlashModeComparator : Comparator<Any> {
    override fun compare(firstItem: Any, secondItem: Any): Int {
        val firstPriority = (firstItem as FlashMode).id
        val secondPriority = (secondItem as FlashMode).id
        return compareValues(firstPriority, secondPriority)
    }
}
