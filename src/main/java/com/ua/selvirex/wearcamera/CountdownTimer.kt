/*
 * Counts down in one-second steps on a java.util.Timer thread and posts each step to the caller's
 * Handler, so listener callbacks run on that handler's thread. startCountdown cancels any earlier
 * timer before arming a new one. stopTimer cancels the timer, clears isRunning and can report the
 * finish.
 */
package com.ua.selvirex.wearcamera

import android.content.Context
import android.os.Handler
import java.util.Timer
import java.util.TimerTask

class CountdownTimer(context: Context?) {

    interface CountdownListener {
        fun onCountdownTick(remaining: Int)
        fun onCountdownFinished()
        fun onStateChanged(enabled: Boolean)
    }

    private var timer: Timer? = null
    var listener: CountdownListener? = null
    var isRunning: Boolean = false
    var remainingTicks: Int = 0
    private var enabled: Boolean = true

    fun stopTimer(showFinished: Boolean) {
        if (timer != null) {
            timer?.cancel()
            timer = null
            isRunning = false
            if (showFinished) listener?.onCountdownFinished()
        }
    }

    fun startCountdown(handler: Handler, ticks: Int, notifyOnFinish: Boolean, countdownListener: CountdownListener?) {
        // Cancels a running countdown without a finish notice, so the previous timer stops before
        // its replacement is armed.
        stopTimer(false)
        this.listener = countdownListener
        this.isRunning = true
        this.remainingTicks = ticks
        this.enabled = true
        val countdownTimer = Timer()
        this.timer = countdownTimer
        countdownTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Decrements before testing. With ticks = 3, the first two seconds post a tick at
                // 2 and at 1, and the third second posts the finish task at 0.
                remainingTicks--
                if (remainingTicks > 0) {
                    handler.post(CountdownTickTask(countdownListener, this@CountdownTimer))
                } else {
                    handler.post(CountdownFinishTask(notifyOnFinish, this@CountdownTimer, ticks, countdownListener))
                }
            }
        }, 1000L, 1000L)
    }
}
