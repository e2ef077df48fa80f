/*
 * Takes a photo through the Camera2 path, with three shadows playing the device. Camera2Device
 * gives a looper handler when none is passed, Camera2Session queues each capture request with a
 * function that posts a result reporting focus locked and exposure converged, and JpegSurfaceImage
 * returns a JPEG that the test sets as the image's only plane. The test takes requests off that
 * shared queue and fires their results in order. await advances Robolectric's main-looper clock
 * while it waits.
 */
package com.ua.selvirex.wearcamera

import android.graphics.SurfaceTexture
import android.hardware.camera2.*
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CaptureResult as CR
import android.hardware.camera2.impl.*
import android.hardware.camera2.params.*
import android.media.Image
import android.os.*
import android.view.Surface
import com.ua.selvirex.wearcamera.camera.CameraWrapper
import com.ua.selvirex.wearcamera.camera.CameraWrapper.CameraState
import com.ua.selvirex.wearcamera.enums.CameraType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/** /take_photo through Camera2Controller; the test plays the camera device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Camera2Device::class, Camera2Session::class, JpegSurfaceImage::class])
class Camera2CaptureTest {
    private val watch = WatchAndCamera()

    /** Waits for a value while Robolectric's clock (the camera thread's delays use it) runs. */
    private fun <T> await(value: () -> T?): T {
        // 250 rounds of 20 ms give about five seconds of real and looper time; the final call then
        // throws through !! if the value is still null.
        repeat(250) {
            value()?.let { return it }
            Thread.sleep(20)
            // Both clocks move: the sleep lets other threads run, and idleFor runs the main-looper
            // messages whose delay has now passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        return value()!!
    }

    /** A FULL-level back camera; the service starts the camera with the stored camera type. */
    private fun startBackCamera(): CameraWrapper {
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CC.LENS_FACING, CC.LENS_FACING_BACK)
        shadowOf(camera).set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        val outputs = arrayOf(StreamConfiguration(0x21, 640, 480, false), StreamConfiguration(0x23, 320, 240, false))
        shadowOf(camera).set(CC.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMap(outputs, arrayOf(), arrayOf(),
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, false))
        // The camera is registered under id "0" before the service starts, so the open that
        // follows "/start_camera" can find it.
        shadowOf(watch.app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        watch.completeSetup()
        watch.startService()
        watch.send("/start_camera")
        return App.appComponent.cameraController().cameraWrapper.apply {
            // Hands the wrapper a 320x240 surface texture, as a view does when its surface becomes
            // available.
            onSurfaceTextureAvailable(SurfaceTexture(false), 320, 240)
        }
    }

    @Test
    fun takePhotoSavesJpegAndRepliesSuccess() {
        val dcim = File(Environment.getExternalStorageDirectory(), "DCIM").apply { mkdirs() }
        val wrapper = startBackCamera()
        // takeIf turns every state except PREVIEW into null, so await keeps polling until the
        // preview is running.
        await { wrapper.cameraState.takeIf { it == CameraState.PREVIEW } }

        watch.send("/take_photo")
        // The first request must be the autofocus trigger; calling focused() posts its completed
        // result on the handler the controller passed to capture.
        val (focus, focused) = await { Camera2Session.captures.poll() }
        assertEquals(CR.CONTROL_AF_TRIGGER_START, focus.get(CaptureRequest.CONTROL_AF_TRIGGER))
        focused()
        val (still, taken) = await { Camera2Session.captures.poll() }
        // The bytes are set before a frame is posted to the still request's single target surface,
        // because the image that frame produces reads its plane from JpegSurfaceImage.jpeg.
        JpegSurfaceImage.jpeg = jpeg(64, 48)
        still.targets.single().run { unlockCanvasAndPost(lockCanvas(null)) }
        taken()

        await { watch.last("/take_photo/success") }
        // Exactly one file may exist in DCIM/Photo, and its second byte must be 0xD8, the second
        // byte of the start marker every JPEG opens with.
        assertEquals(0xD8.toByte(), File(dcim, "Photo").listFiles()!!.single().readBytes()[1])
    }

    @Test
    fun openWithoutACameraOfTheStoredFacingLeavesTheNextOpenFree() {
        watch.prefs.saveCameraType(CameraType.FRONT)
        val wrapper = startBackCamera()
        // The stored facing is FRONT but only a back camera exists, so the state is checked at
        // once, without waiting, and must not be PREVIEW.
        assertNull(wrapper.cameraState.takeIf { it == CameraState.PREVIEW })

        watch.prefs.saveCameraType(CameraType.BACK)
        // A second open, after BACK is stored, must still reach PREVIEW, which shows that the
        // failed open did not keep the camera taken.
        wrapper.openCamera()
        await { wrapper.cameraState.takeIf { it == CameraState.PREVIEW } }
    }
}

/** As on the platform, a null handler means the calling thread's looper. */
@Implements(CameraDeviceImpl::class, isInAndroidSdk = false)
class Camera2Device : ShadowCameraDeviceImpl() {
    /**
     * A null handler would otherwise reach Robolectric's shadow; the calling thread's looper is
     * used instead, and !! throws if that thread has none.
     */
    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) =
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
}

/** Keeps each capture with the device's answer (focused, exposed); an abort has nothing to drop. */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class Camera2Session : ShadowCameraCaptureSessionImpl() {
    /**
     * The real session, passed back to the callback as the session whose capture completed.
     */
    @RealObject lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback, handler: Handler) = 1.also {
        captures.add(request to { handler.post { callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
            .set(CR.CONTROL_AF_STATE, CR.CONTROL_AF_STATE_FOCUSED_LOCKED).set(CR.CONTROL_AE_STATE, CR.CONTROL_AE_STATE_CONVERGED).build()) } })
    }

    /**
     * abortCaptures does nothing, because queued captures are held only by the test and none is in
     * progress.
     */
    @Implementation fun abortCaptures() {}

    /**
     * One queue is shared by every session and every test in the JVM, and nothing here clears it.
     */
    companion object { val captures = LinkedBlockingQueue<Pair<CaptureRequest, () -> Unit>>() }
}

/** The JPEG the device wrote into the reader (Robolectric's images have no planes). */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class JpegSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
    })

    /**
     * Empty until a test sets it before posting a frame.
     */
    companion object { var jpeg = ByteArray(0) }
}
