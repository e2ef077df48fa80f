/*
 * Text view used as a button whose startLoading disables it, optionally replaces its text from a
 * string resource and starts an endlessly repeating fade.
 */
package com.ua.selvirex.wearcamera.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView

class ButtonTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    private val blinkAnimation = AlphaAnimation(1f, 0f).apply {
        duration = 500
        interpolator = LinearInterpolator()
        repeatCount = Animation.INFINITE
        repeatMode = Animation.REVERSE
    }

    /**
     * With the default null id the current text stays.
     */
    fun startLoading(id: Int? = null) {
        isEnabled = false
        if (id != null) {
            setText(id)
        }
        // The fade runs until the view's animation is cleared.
        startAnimation(blinkAnimation)
    }
}
