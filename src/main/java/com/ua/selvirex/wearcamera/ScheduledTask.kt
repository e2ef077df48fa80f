/*
 * Task that runs a Runnable under a task context, recording a submission time. After the block
 * finishes, afterTask is called on the context even when the block throws.
 */
package com.ua.selvirex.wearcamera

internal class ScheduledTask(
    @JvmField
    val block: Runnable,
    time: Long,
    scheduler: TaskContext,
) : BaseTask(time, scheduler) {

    override fun run() {
        try {
            block.run()
        } finally {
            taskContext.afterTask()
        }
    }

    /**
     * Produces text like "Task[Name@hex, time, context]" from the block's class name, its address
     * in hex, the submission time and the context.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Task[")
        sb.append(ToastUtils.classSimpleName(block))
        sb.append('@')
        sb.append(ToastUtils.hexAddress(block))
        sb.append(", ")
        sb.append(submissionTime)
        sb.append(", ")
        sb.append(taskContext)
        sb.append(']')
        return sb.toString()
    }
}
