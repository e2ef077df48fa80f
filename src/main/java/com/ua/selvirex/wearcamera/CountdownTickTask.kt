package com.ua.selvirex.wearcamera

/** One tick of a running countdown, delivered on the countdown's handler. */
class CountdownTickTask(
    private val listener: CountdownTimer.CountdownListener?,
    private val timer: CountdownTimer
) : Runnable {

    override fun run() {
        // A tick posted just before the timer was stopped is dropped.
        if (timer.isRunning) {
            listener?.onCountdownTick(timer.remainingTicks)
        }
    }
}
