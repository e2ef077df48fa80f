/*
 * Declares two operations: removing from a queue and reading an index.
 */
package com.ua.selvirex.wearcamera

internal interface TaskScheduler {

    fun removeFromQueue()

    fun getIndex(): Int
}
