package com.ua.selvirex.wearcamera

internal object UnconfinedDispatcher : CoroutineDispatcher() {
    /**
     * Fixed name shown wherever this dispatcher is printed.
     */
    override fun toString(): String = "Dispatchers.Unconfined"
}
