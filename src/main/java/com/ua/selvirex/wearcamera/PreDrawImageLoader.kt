/*
 * Removes itself on the first pre-draw, then calls loadImage once the view has its width;
 * returning true lets drawing proceed.
 */
package com.ua.selvirex.wearcamera

import android.net.Uri
import android.view.ViewTreeObserver
import android.widget.ImageView

class PreDrawImageLoader(
	val view: ImageView,
	val uri: Uri?,
	val maxSize: Int
) : ViewTreeObserver.OnPreDrawListener {

	override fun onPreDraw(): Boolean {
		view.viewTreeObserver.removeOnPreDrawListener(this)
		view.loadImage(uri, maxSize)
		return true
	}
}
