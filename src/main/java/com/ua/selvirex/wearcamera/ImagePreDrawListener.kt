/*
 * One-shot pre-draw listener: on the first pre-draw pass it unregisters itself, then loads the
 * image at the given size and lets the frame draw.
 */
package com.ua.selvirex.wearcamera

import android.net.Uri
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.ua.selvirex.wearcamera.enums.ImageSize

class ImagePreDrawListener(
    private val imageView: ImageView,
    private val uri: Uri?,
    private val size: ImageSize?,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        imageView.viewTreeObserver.removeOnPreDrawListener(this)
        imageView.loadImageWithSize(uri, size)
        return true
    }

}
