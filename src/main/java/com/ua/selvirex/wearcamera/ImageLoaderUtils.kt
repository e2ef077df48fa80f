/*
 * Extension functions that load a URI into an ImageView with Glide, showing no_image on a load
 * error or a null URI. The override height is maxSize in loadImage, and in loadImageWithSize it is
 * the ImageSize in pixels, or the view's own height when no size is given.
 */
package com.ua.selvirex.wearcamera

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ua.selvirex.wearcamera.enums.ImageSize

fun ImageView.loadImage(uri: Uri?, maxSize: Int) {
	if (uri != null) {
		// Uses the view's current width, which is 0 before layout; PreDrawImageLoader defers this
		// call until the view is about to draw.
		val requestOptions = RequestOptions()
			.error(R.drawable.no_image)
			.override(width, maxSize)

		Glide.with(context)
			.load(uri)
			.apply(requestOptions)
			.into(this)
	} else {
		setImageResource(R.drawable.no_image)
	}
}

fun ImageView.loadImageWithSize(uri: Uri?, size: ImageSize?) {
	if (uri != null) {
		val options = RequestOptions()
			.error(R.drawable.no_image)
		val requestOptions =
			if (size != null) options.override(width, size.inPx())
			else options.override(width, height)

		Glide.with(context)
			.load(uri)
			.apply(requestOptions)
			.into(this)
	} else {
		setImageResource(R.drawable.no_image)
	}
}
