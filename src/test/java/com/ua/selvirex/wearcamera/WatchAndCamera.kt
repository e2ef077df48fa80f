package com.ua.selvirex.wearcamera

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.Looper
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.ua.selvirex.wearcamera.services.CameraService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSettings
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.ImageIO

/**
 * Plays the watch and the phone's camera for the camera service tests: sends messages as the watch
 * does, keeps every message of the wearable stand-in, and gives Robolectric's camera shadows one back
 * camera (legacy API; no camera2 camera, so the legacy wrapper is chosen).
 */
class WatchAndCamera {
    val app = RuntimeEnvironment.getApplication()
    val prefs = App.appComponent.preferenceManager()
    val messages = ArrayList<MessageEvent>()

    init {
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        Wearable.getMessageClient(app).addListener { messages.add(it) }
    }

    fun completeSetup() {
        prefs.putString(prefs.storageUriKey, "content://com.android.externalstorage.documents/tree/primary%3ADCIM")
        shadowOf(app).grantPermissions(*App.appComponent.permissionManager().allPermissions)
        ShadowSettings.setCanDrawOverlays(true)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun send(path: String, data: ByteArray = ByteArray(0)) {
        Wearable.getMessageClient(app).sendMessage("paired-node", path, data)
        idle()
    }

    /** The last message whose command (first word) is [command]. */
    fun last(command: String) = messages.lastOrNull { it.path.split(" ")[0] == command }

    /** The watch's start request; the listener starts CameraService, created here as the system would. */
    fun startService(): ServiceController<CameraService> {
        send("/start_app")
        val controller = Robolectric.buildService(CameraService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        idle()
        return controller
    }

    /** "/start_camera", then the overlay's surface becomes available, as the device reports it. */
    fun startCamera(): LegacyCameraWrapper {
        send("/start_camera")
        val wrapper = App.appComponent.cameraController().cameraWrapper as LegacyCameraWrapper
        wrapper.onSurfaceTextureAvailable(SurfaceTexture(false), 320, 240)
        idle()
        return wrapper
    }

    /** The camera's shared parameters (ShadowCamera keeps one set per camera id). */
    fun parameters(): Camera.Parameters = Camera.open(0).parameters

    /** The device delivers one 320x240 NV21 preview frame: a grey gradient. */
    fun deliverFrame(wrapper: LegacyCameraWrapper) {
        val frame = ByteArray(320 * 240 * 3 / 2) { i -> if (i < 320 * 240) (i % 320 * 255 / 320).toByte() else 128.toByte() }
        wrapper.onPreviewFrame(frame, Camera.open(0))
        idle()
    }
}

/**
 * YuvImage's JPEG encoder is native and the host has none: this plays the platform's encoder with the
 * JDK's JPEG writer, for an NV21 image.
 */
@Implements(YuvImage::class)
class JdkJpegYuvImage {
    @RealObject
    lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = image.yuvData
        val out = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (row in 0 until out.height) for (col in 0 until out.width) {
            val x = rectangle.left + col
            val y = rectangle.top + row
            val luma = data[y * image.width + x].toInt() and 0xff
            val uv = image.width * image.height + y / 2 * image.width + (x and 1.inv())
            val v = (data[uv].toInt() and 0xff) - 128
            val u = (data[uv + 1].toInt() and 0xff) - 128
            val r = (luma + 1.402 * v).toInt().coerceIn(0, 255)
            val g = (luma - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255)
            val b = (luma + 1.772 * u).toInt().coerceIn(0, 255)
            out.setRGB(col, row, (r shl 16) or (g shl 8) or b)
        }
        return ImageIO.write(out, "jpg", stream)
    }
}
