/*
 * Chooses the default dispatcher once, on first use: DefaultScheduler or CommonPool, depending on
 * SchedulerSettings.useScheduler.
 */
package com.ua.selvirex.wearcamera

import java.util.Objects

internal object DispatcherDefaults {

    val DEFAULT: CoroutineDispatcher = if (SchedulerSettings.useScheduler) DefaultScheduler else CommonPool

    val UNCONFINED: CoroutineDispatcher = UnconfinedDispatcher

    init {
        Objects.requireNonNull(DefaultScheduler)
    }

}
