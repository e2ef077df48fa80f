/*
 * Callback that receives a view's window insets and returns insets.
 */
package com.ua.selvirex.wearcamera;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

public interface InsetsListener {
    WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets);
}
