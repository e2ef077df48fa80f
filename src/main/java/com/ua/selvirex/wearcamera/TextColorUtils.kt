package com.ua.selvirex.wearcamera

import android.content.Context
import android.widget.TextView

object TextColorUtils {

    /** Sets the colour when one is given; otherwise the text view keeps its own. */
    fun maybeSetTextColor(textView: TextView, context: Context, color: Int?) {
        if (color != null) {
            textView.setTextColor(color)
        }
    }
}
