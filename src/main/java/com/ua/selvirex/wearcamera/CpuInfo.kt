/*
 * Holds the number of processors the JVM reports, read once when the object is first used.
 */
package com.ua.selvirex.wearcamera

object CpuInfo {
    @JvmField
    val coreCount: Int = Runtime.getRuntime().availableProcessors()
}
