package com.ua.selvirex.wearcamera

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Base of the app's text views. */
open class BaseTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
