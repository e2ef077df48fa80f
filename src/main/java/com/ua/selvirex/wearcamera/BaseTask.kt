/*
 * A Runnable base that holds a submit time and a TaskScheduler; the no-argument constructor uses 0
 * and NonBlockingContext.
 */
package com.ua.selvirex.wearcamera

internal abstract class BaseTask(var submitTime: Long, var taskContext: TaskScheduler) : Runnable {

    constructor() : this(0L, NonBlockingContext)
}
