/*
 * Image view used as a button with a loading state: startLoading disables it, optionally swaps its
 * drawable and starts an endless blink, and stopLoading re-enables it, optionally swaps the
 * drawable again and clears the blink.
 */
package com.ua.selvirex.wearcamera.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator

import androidx.appcompat.widget.AppCompatImageView

@SuppressLint("ViewConstructor")
class ButtonImageView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {

    /**
     * Fades from opaque to transparent over 500 ms, then reverses, repeating until cleared.
     */
    private val blinkAnimation = AlphaAnimation(1f, 0f).apply {
        duration = 500
        interpolator = LinearInterpolator()
        repeatCount = Animation.INFINITE
        repeatMode = Animation.REVERSE
    }

    /**
     * A null id keeps the current image.
     */
    fun startLoading(id: Int?) {
        isEnabled = false
        if (id != null) {
            setImageResource(id)
        }
        startAnimation(blinkAnimation)
    }

    fun stopLoading(id: Int?) {
        isEnabled = true
        if (id != null) {
            setImageResource(id)
        }
        clearAnimation()
    }
}
