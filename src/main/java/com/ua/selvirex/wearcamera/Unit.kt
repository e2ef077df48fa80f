/*
 * Singleton object whose string form reads "kotlin.Unit"; it declares nothing else.
 */
package com.ua.selvirex.wearcamera

public object Unit {
    override fun toString() = "kotlin.Unit"
}
