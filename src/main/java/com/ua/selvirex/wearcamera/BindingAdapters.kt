/*
 * Java-callable static view helpers: two set a view to VISIBLE or GONE, from a CustomFile check or
 * from a flag, and one loads a Uri into an ImageView once the view has a size.
 */
package com.ua.selvirex.wearcamera

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.ua.selvirex.wearcamera.models.CustomFile

object BindingAdapters {

    @JvmStatic
    fun setFileVisibility(v: View, file: CustomFile) {
        v.visibility = if (CustomFileUtils.shouldHide(file)) View.GONE else View.VISIBLE
    }

    @JvmStatic
    fun setVisibleOrGone(v: View, flag: Boolean) {
        v.visibility = if (flag) View.VISIBLE else View.GONE
    }

    // Loads once the view has a size, otherwise waits for the next layout pass
    @JvmStatic
    fun loadImageInto(v: View, uri: Uri?) {
        // The cast throws ClassCastException if the bound view is not an ImageView.
        val imageView = v as ImageView
        if (imageView.width == 0 || imageView.height == 0) {
            imageView.viewTreeObserver.addOnPreDrawListener(ImagePreDrawListener(imageView, uri, null))
        } else {
            imageView.loadImageWithSize(uri, null)
        }
    }
}
