package com.ua.selvirex.wearcamera

import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

internal object UnconfinedDispatcher : CoroutineDispatcher() {
    /** Resumes in the caller's thread: no dispatch is needed, and a dispatch runs the block at once. */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = false

    override fun dispatch(context: CoroutineContext, block: Runnable) = block.run()

    /**
     * Fixed name shown wherever this dispatcher is printed.
     */
    override fun toString(): String = "Dispatchers.Unconfined"
}
