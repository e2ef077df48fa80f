package com.ua.selvirex.wearcamera

import kotlin.coroutines.CoroutineContext

/**
 * Implementations supply a CoroutineContext; T does not appear in any signature.
 */
interface SizeFactory<out T> {
    fun create(): CoroutineContext
}
