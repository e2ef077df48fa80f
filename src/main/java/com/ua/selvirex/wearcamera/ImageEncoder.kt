/*
 * Turns a camera Image into JPEG bytes in two steps. imageToJpeg copies the three planes inside
 * the crop rectangle into one NV21 buffer, with Y first and then V and U interleaved. yuvToJpeg
 * then compresses that buffer with YuvImage. The stride of each plane decides between a bulk row
 * copy and a per-pixel copy through a scratch row. The buffer holds cropWidth by cropHeight
 * pixels, while yuvToJpeg reads it as targetWidth by targetHeight, so the two sizes have to agree.
 */
package com.ua.selvirex.wearcamera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import com.ua.selvirex.wearcamera.enums.PreviewMode
import java.io.ByteArrayOutputStream
import kotlin.math.min

// Копирует плоскости YUV-кадра в массив NV21 и сжимает его в JPEG
fun imageToJpeg(image: Image, targetWidth: Int, targetHeight: Int, jpegQuality: Int, previewMode: PreviewMode): ByteArray {
    val imageCrop = image.cropRect
    val imageFormat = image.format
    val planes = image.planes
    val cropWidth = imageCrop.width()
    val cropHeight = imageCrop.height()

    // Создаем выходной массив
    val output = ByteArray(cropWidth * cropHeight * ImageFormat.getBitsPerPixel(imageFormat) / 8)
    var rowStride: Int
    var pixelStride: Int
    // The scratch row is sized to the Y row stride. A chroma row with pixel stride 2 reads
    // (w/2-1)*2+1 = w-1 bytes, which fits.
    val rowData = ByteArray(planes[0].rowStride)

    var outputOffset = 0
    var outputStride = 1

    for (planeIndex in planes.indices) {
        // NV21: после плоскости Y идут чередующиеся отсчёты V и U
        when (planeIndex) {
            0 -> {
                outputOffset = 0
                outputStride = 1
            }

            1 -> {
                // For a 640x480 crop, U samples start at byte 307201 and V samples at 307200, each
                // then every second byte.
                outputOffset = cropWidth * cropHeight + 1
                outputStride = 2
            }

            2 -> {
                outputOffset = cropWidth * cropHeight
                outputStride = 2
            }
        }

        val plane = planes[planeIndex]
        val buffer = plane.buffer
        rowStride = plane.rowStride
        pixelStride = plane.pixelStride

        // Chroma planes are half size in each direction; an odd crop width or height rounds down.
        val planeWidth = when (planeIndex) {
            0 -> cropWidth  // Y plane
            else -> cropWidth / 2  // U, V planes
        }
        val planeHeight = when (planeIndex) {
            0 -> cropHeight  // Y plane
            else -> cropHeight / 2  // U, V planes
        }

        val planeCropX = when (planeIndex) {
            0 -> imageCrop.left
            else -> imageCrop.left / 2
        }
        val planeCropY = when (planeIndex) {
            0 -> imageCrop.top
            else -> imageCrop.top / 2
        }

        // Moves to the crop's top-left sample in this plane. For chroma with crop left 8, top 4,
        // rowStride 640 and pixelStride 2, that is 2*640+4*2 = 1288.
        val bufferOffset = planeCropY * rowStride + planeCropX * pixelStride
        buffer.position(bufferOffset)

        for (y in 0 until planeHeight) {
            val length: Int
            // The bulk copy applies only to a packed Y plane, because planes 1 and 2 always write
            // with outputStride 2.
            if (pixelStride == 1 && outputStride == 1) {
                length = planeWidth
                buffer.get(output, outputOffset, length)
                outputOffset += length
            } else {
                // Reads from the first to the last sample of the row and no further. For example,
                // 320 samples at pixelStride 2 give 639 bytes, not 640.
                length = (planeWidth - 1) * pixelStride + 1
                buffer.get(rowData, 0, length)
                for (x in 0 until planeWidth) {
                    output[outputOffset] = rowData[x * pixelStride]
                    outputOffset += outputStride
                }
            }
            // Skips the row padding to reach the next row start. This is skipped after the last
            // row, where no row follows and a position past the buffer limit would throw.
            if (y < planeHeight - 1) {
                buffer.position(buffer.position() + rowStride - length)
            }
        }
    }

    return yuvToJpeg(output, targetWidth, targetHeight, jpegQuality, previewMode)
}

/**
 * Compresses either the full frame or a centred square. For 640x480 the square is Rect(80, 0, 560,
 * 480).
 */
fun yuvToJpeg(yuvData: ByteArray, width: Int, height: Int, jpegQuality: Int, previewMode: PreviewMode): ByteArray {
    val shortestSide = min(width, height)
    val leftPosition = (width - shortestSide) / 2
    val topPosition = (height - shortestSide) / 2
    val baos = ByteArrayOutputStream()
    val yuvImage = YuvImage(yuvData, ImageFormat.NV21, width, height, null)
    if (previewMode == PreviewMode.WATCH_IN_SCREEN) {
        yuvImage.compressToJpeg(Rect(0, 0, width, height), jpegQuality, baos)
    } else {
        yuvImage.compressToJpeg(Rect(leftPosition, topPosition, leftPosition + shortestSide, topPosition + shortestSide), jpegQuality, baos)
    }
    return baos.toByteArray()
}
