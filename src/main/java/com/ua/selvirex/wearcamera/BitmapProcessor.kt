package com.ua.selvirex.wearcamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import com.ua.selvirex.wearcamera.enums.ImageSize
import java.io.ByteArrayInputStream
import kotlin.math.max

/**
 * Decodes a saved image so that its longest side fits the given size, turned upright as its EXIF
 * orientation says, and hands the bitmap to the callback. Nothing is called back when the document
 * cannot be decoded.
 */
class BitmapProcessor {

    fun processBitmap(context: Context, file: DocumentFile, size: ImageSize, callback: (Bitmap) -> Unit) {
        val data = context.contentResolver.openInputStream(file.uri)?.use { it.readBytes() } ?: return
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        val longestSide = max(bounds.outWidth, bounds.outHeight)
        if (longestSide <= 0) return

        // Halves while the result stays at least the target size, so only the final step scales.
        var sampleSize = 1
        while (longestSide / (sampleSize * 2) >= size.inPx()) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options) ?: return
        val rotation = ExifInterface(ByteArrayInputStream(data)).rotationDegrees

        val scale = size.inPx().toFloat() / max(bitmap.width, bitmap.height)
        val matrix = Matrix().apply {
            if (scale < 1f) postScale(scale, scale)
            postRotate(rotation.toFloat())
        }
        callback(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
    }
}
