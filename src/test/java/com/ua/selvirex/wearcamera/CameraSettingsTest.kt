/*
 * Each test starts with the camera open, because @Before completes setup, starts the service and
 * starts the camera, and then sends one settings command. The checks are of the reply path, which
 * ends with the new value's id, of the preference the phone stored, and of the LegacyCameraWrapper
 * or the legacy camera Parameters that received the value. Mode commands take no argument and step
 * to the next value.
 */
package com.ua.selvirex.wearcamera

import android.os.Looper
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CameraType
import com.ua.selvirex.wearcamera.enums.FlashMode
import com.ua.selvirex.wearcamera.enums.TimerMode
import com.ua.selvirex.wearcamera.models.PictureSize
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The watch changes the camera settings; the phone stores them, applies them and replies. */
@RunWith(RobolectricTestRunner::class)
class CameraSettingsTest {

    private val watch = WatchAndCamera()
    private val prefs = watch.prefs
    private lateinit var wrapper: LegacyCameraWrapper

    @Before
    fun openCamera() {
        watch.completeSetup()
        watch.startService()
        wrapper = watch.startCamera()
    }

    @Test
    fun modeCommandStepsToTheNextValueAndWraps() {
        watch.send("/change_timer_mode")
        // From the default timer mode, one step gives id 1, which is both echoed and stored.
        assertEquals("/change_timer_mode/success 1", watch.last("/change_timer_mode/success")?.path)
        assertEquals(1, prefs.getInt(prefs.timerModeKey))

        // With the wrapper put on ON_10 and one more command sent, the reply is 0, so the step
        // past this mode wraps to the first.
        wrapper.timerMode = TimerMode.ON_10
        watch.send("/change_timer_mode")
        assertEquals("/change_timer_mode/success 0", watch.last("/change_timer_mode/success")?.path)
    }

    @Test
    fun flashStepsThroughTheSupportedModesAndTogglesTheTorchForVideo() {
        val parameters = watch.parameters()
        // Only "off" and "on" are supported, so photo flash alternates between them: the first
        // command gives ON and the second gives OFF.
        shadowOf(parameters).setSupportedFlashModes("off", "on")

        watch.send("/change_flash_mode")
        assertEquals("/change_flash_mode/success ${FlashMode.ON.id}", watch.last("/change_flash_mode/success")?.path)
        assertEquals("on", parameters.flashMode)
        watch.send("/change_flash_mode")
        assertEquals(FlashMode.OFF.id, prefs.getInt(prefs.photoFlashModeKey))

        // In VIDEO mode the same command moves to TORCH, which is stored under the video flash
        // key, apart from the photo flash key.
        wrapper.cameraMode = CameraMode.VIDEO
        watch.send("/change_flash_mode")
        assertEquals("/change_flash_mode/success ${FlashMode.TORCH.id}", watch.last("/change_flash_mode/success")?.path)
        assertEquals(FlashMode.TORCH.id, prefs.getInt(prefs.videoFlashModeKey))
    }

    @Test
    fun photoQualityRequestRepliesWithTheSizeList() {
        // The "0" argument comes back in the reply path, and the data lists the camera's sizes as
        // JSON, smallest first, each with its index.
        watch.send("/get_photo_quality 0")

        val reply = watch.last("/get_photo_quality/success")!!
        assertEquals("/get_photo_quality/success 0", reply.path)
        assertEquals(
            """[{"index":0,"width":320,"height":240},{"index":1,"width":640,"height":480},{"index":2,"width":800,"height":600}]""",
            String(reply.data)
        )
    }

    @Test
    fun photoQualityChangeIsStoredAppliedAndEchoed() {
        val size = """{"width":640,"height":480}""".toByteArray()
        // The chosen size travels as JSON in the message data, while the "0" goes in the path.
        watch.send("/change_photo_quality 0", size)

        // Stored as "WIDTHxHEIGHT" under the back camera's key, set on the wrapper, and the
        // request's bytes are echoed unchanged.
        assertEquals("640x480", prefs.getString(prefs.backPhotoQualityKey))
        assertEquals(PictureSize(640, 480), wrapper.currentPictureSize)
        val reply = watch.last("/change_photo_quality/success")!!
        assertEquals("/change_photo_quality/success 0", reply.path)
        assertArrayEquals(size, reply.data)
    }

    @Test
    fun cameraTypeChangeWithOneCameraStaysOnBack() {
        watch.send("/change_camera_type_camera")
        // One second of looper time lets the switch finish; with a single camera, the type stays
        // BACK, id 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals("/change_camera_type_camera/success 0", watch.last("/change_camera_type_camera/success")?.path)
        assertEquals(CameraType.BACK, wrapper.cameraType)
        assertEquals(0, prefs.getInt(prefs.cameraTypeKey))
    }

    @Test
    fun zoomIsStoredAndApplied() {
        val parameters = watch.parameters()
        parameters.set("zoom-supported", "true")
        // With max-zoom 60, a request of 50 percent gives zoom index 60 * 50 / 100 = 30.
        parameters.set("max-zoom", "60")

        watch.send("/set_zoom 50")

        // The percentage is stored as sent, while the camera gets the computed index.
        assertEquals(50, prefs.getInt(prefs.zoomPercentKey))
        assertEquals(30, parameters.zoom)
    }
}
