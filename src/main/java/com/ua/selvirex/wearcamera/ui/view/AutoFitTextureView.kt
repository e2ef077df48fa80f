package com.ua.selvirex.wearcamera.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * The preview surface of the phone overlay. It takes the aspect ratio of the picture size, turned a
 * quarter when the device is, and fills the screen in PHONE_FULL_SCREEN. With a 0x0 size it stays one
 * pixel, so the surface still exists for the camera while the preview is shown on the watch.
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    private var ratioWidth = 0
    private var ratioHeight = 0
    private var deviceRotation = 0
    private var isPhoneFullscreen = false

    fun update(width: Int, height: Int, rotation: Int, isPhoneFullscreen: Boolean) {
        ratioWidth = width
        ratioHeight = height
        deviceRotation = rotation
        this.isPhoneFullscreen = isPhoneFullscreen
        requestLayout()
    }

    fun setDeviceRotation(rotation: Int) {
        deviceRotation = rotation
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(1, 1)
            return
        }
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = if (isPhoneFullscreen) {
            resources.displayMetrics.heightPixels
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        if (isPhoneFullscreen) {
            setMeasuredDimension(width, height)
            return
        }
        val (frameWidth, frameHeight) =
            if (deviceRotation % 180 == 90) ratioHeight to ratioWidth else ratioWidth to ratioHeight
        if (height == 0 || width * frameHeight <= height * frameWidth) {
            setMeasuredDimension(width, width * frameHeight / frameWidth)
        } else {
            setMeasuredDimension(height * frameWidth / frameHeight, height)
        }
    }
}
