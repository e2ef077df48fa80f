/*
 * Declares a factory whose create call builds a coroutine context.
 */
package com.ua.selvirex.wearcamera

import kotlin.coroutines.CoroutineContext

interface CoroutineContextFactory<out T> {
    fun create(): CoroutineContext
}
