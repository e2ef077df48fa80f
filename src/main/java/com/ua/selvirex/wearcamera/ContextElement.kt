/*
 * Defines a coroutine context element type with its own lookup key and a shared default ID, which
 * is always zero.
 */
package com.ua.selvirex.wearcamera

import kotlin.coroutines.CoroutineContext

public interface ContextElement : CoroutineContext.Element {

    /**
     * Key for [ContextElement].
     */
    public object Key : CoroutineContext.Key<ContextElement>

    public companion object {
        @JvmField
        public val DEFAULT_ID: Int = createDefaultId()
        private fun createDefaultId(): Int = 0
    }
}
