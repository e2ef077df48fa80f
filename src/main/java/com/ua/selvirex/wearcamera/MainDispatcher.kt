/*
 * Base for main-thread coroutine dispatchers that adds an immediate variant and a readable
 * toString.
 */
package com.ua.selvirex.wearcamera

import kotlinx.coroutines.CoroutineDispatcher

abstract class MainDispatcher : CoroutineDispatcher() {
    abstract fun immediate(): MainDispatcher

    override fun toString(): String = describeName() ?: "${this::class.java.simpleName}@${this.identityHexString()}"

    /**
     * Names the dispatcher by identity against MainDispatcherProvider.dispatcher and its immediate
     * form. An immediate() that throws UnsupportedOperationException counts as no match, and
     * toString then falls back to class name and identity hash.
     */
    fun describeName(): String? = when {
        this === MainDispatcherProvider.dispatcher -> "Dispatchers.Main"
        this === try {
            MainDispatcherProvider.dispatcher.immediate()
        } catch (e: UnsupportedOperationException) {
            null
        } -> "Dispatchers.Main.immediate"
        else -> null
    }
}
