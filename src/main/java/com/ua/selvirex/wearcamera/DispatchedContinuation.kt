/*
 * Declares a DispatchedTask that is also its own Continuation. It has a volatile slot for a
 * reusable cancellable continuation, which the companion registers with an
 * AtomicReferenceFieldUpdater when the class initialises.
 */
package com.ua.selvirex.wearcamera

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

internal class DispatchedContinuation<T>() : DispatchedTask<T>(), Continuation<T> {

    override fun toString(): String {
        val debugString: Any = try {
            "${null}@${hexAddress(null)}"
        } catch (e: Throwable) {
            createFailure(e)
        }
        if (Outcome.exceptionOrNull(debugString) != null) throw NullPointerException()
        return "DispatchedContinuation[${null}, ${debugString as String}]"
    }

    @JvmField
    @Volatile
    var _reusableCancellableContinuation: Any? = null

    companion object {
        init {
            AtomicReferenceFieldUpdater.newUpdater(
                DispatchedContinuation::class.java,
                Any::class.java,
                "_reusableCancellableContinuation"
            )
        }
    }

    override val delegate: Continuation<T> get() = this

    override val context: CoroutineContext get() = null!!

}
