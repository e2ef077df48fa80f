package com.ua.selvirex.wearcamera

/**
 * The end of a countdown period, delivered on the countdown's handler. An endless countdown
 * notifies the listener and starts the next period; any other countdown stops its timer, which
 * notifies the listener once.
 */
class CountdownFinishTask(
    private val notifyOnFinish: Boolean,
    private val timer: CountdownTimer,
    private val ticks: Int,
    private val listener: CountdownTimer.CountdownListener?
) : Runnable {

    override fun run() {
        // The timer was stopped after this task was posted.
        if (!timer.isRunning) return
        if (notifyOnFinish) {
            // Listeners read remainingTicks == 0 as a period that ran out, so the next period
            // starts only after they were told.
            listener?.onCountdownFinished()
            timer.remainingTicks = ticks
        } else {
            timer.stopTimer(true)
        }
    }
}
