/*
 * Dispatcher bound to an Android Handler, paired with an immediate variant that is built while
 * this instance is constructed. Equality and hash use only the handler's identity, so a dispatcher
 * and its immediate twin compare equal.
 */
package com.ua.selvirex.wearcamera

import android.os.Handler

internal class HandlerDispatcher(
    private val handler: Handler,
    private val name: String?,
    private val invokeImmediately: Boolean,
) : HandlerDispatcherBase() {

    @Volatile
    private var _immediate: HandlerDispatcher? = if (invokeImmediately) this else null

    /**
     * The twin built here is created with invokeImmediately true, so its own _immediate is itself
     * and construction stops after one extra instance.
     */
    override val immediate: MainDispatcher = _immediate
        ?:
        // Cached HandlerDispatcher.immediate when invokeImmediately == false
        HandlerDispatcher(handler, name, invokeImmediately = true).also { _immediate = it }

    /**
     * Without an internal name, the label is the given name or the handler's text, with
     * ".immediate" appended for the immediate variant, e.g. "main.immediate".
     */
    override fun toString(): String = toStringInternalImpl() ?: (name ?: handler.toString()).let { str ->
        if (invokeImmediately) {
            "$str.immediate"
        } else {
            str
        }
    }

    override fun equals(other: Any?): Boolean = other is HandlerDispatcher && other.handler === handler

    override fun hashCode(): Int = System.identityHashCode(handler)
}
