/*
 * Holds pool sizes, a scheduler name and an idle keep-alive, and builds a CoroutineScheduler from
 * them at construction.
 */
package com.ua.selvirex.wearcamera

internal open class SchedulerContext(
    val corePoolSize: Int = CORE_POOL_SIZE,
    val maxPoolSize: Int = MAX_POOL_SIZE,
    val schedulerName: String? = "DefaultDispatcher"
) : DispatcherBase() {
    val idleWorkerKeepAliveNs: Long = IDLE_WORKER_KEEP_ALIVE_NS

    var scheduler = CoroutineScheduler(
        corePoolSize,
        maxPoolSize,
        idleWorkerKeepAliveNs,
        schedulerName
    )
}
