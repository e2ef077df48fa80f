/*
 * Runs CameraService under Robolectric through WatchAndCamera, which sends the watch's commands
 * and lets a test look up the replies by command. Each test completes setup or leaves it undone,
 * starts the service, and in most cases starts the camera. Preview frames are fed to the wrapper
 * that the camera start returns. The checks cover the replies to the start and camera-start
 * commands, preview frames, the manifest's service type and an open that fails.
 */
package com.ua.selvirex.wearcamera

import android.content.ComponentName
import android.content.pm.ServiceInfo
import com.google.gson.Gson
import com.ua.selvirex.wearcamera.enums.CurrentState
import com.ua.selvirex.wearcamera.enums.TimeLapseMode
import com.ua.selvirex.wearcamera.models.Settings
import com.ua.selvirex.wearcamera.services.CameraService
import com.ua.selvirex.wearcamera.ui.activity.FirstSetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The watch starts the phone's camera service, opens the camera and receives its preview. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JdkJpegYuvImage::class])
class CameraServiceTest {

    private val watch = WatchAndCamera()

    @Test
    fun startRequestWithSetupCompleteAnswersWithTheVersion() {
        watch.completeSetup()
        watch.startService()

        // The command and the app's version share the path, with a space between them.
        assertEquals("/start_app_success 6.2.1", watch.last("/start_app_success")?.path)
    }

    @Test
    fun serviceDeclaresTheCameraForegroundTypeItStartsWith() {
        val info = watch.app.packageManager.getServiceInfo(ComponentName(watch.app, CameraService::class.java), 0)
        // foregroundServiceType is a bit mask, so only the camera bit is tested, whatever other
        // types are declared with it.
        assertTrue(info.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA != 0)
    }

    @Test
    fun startRequestWithoutSetupOpensFirstSetup() {
        watch.startService()

        // Without a completed setup, the start request is answered with "/start_first_setup", and
        // FirstSetupActivity is started on the phone.
        assertTrue(watch.last("/start_first_setup") != null)
        assertEquals(
            FirstSetupActivity::class.java.name,
            shadowOf(watch.app).nextStartedActivity.component?.className
        )
    }

    @Test
    fun startCameraRepliesWithTheSettings() {
        watch.completeSetup()
        watch.startService()
        watch.startCamera()

        val reply = watch.last("/start_camera/success")!!
        // The reply's data is the Settings object as JSON, read back with a plain Gson.
        val settings = Gson().fromJson(String(reply.data), Settings::class.java)
        assertEquals(CurrentState.PREVIEW.id, settings.currentState)
        // A fresh install reports the PREVIEW state and time-lapse mode ON_3.
        assertEquals(TimeLapseMode.ON_3.id, settings.timeLapseMode)
    }

    @Test
    fun previewFrameGoesOutAsJpeg() {
        watch.completeSetup()
        watch.startService()
        watch.deliverFrame(watch.startCamera())

        val frame = watch.last("/show_preview")!!
        assertEquals("/show_preview true", frame.path)
        // FF D8 is the marker every JPEG starts with, so the frame was encoded before it was sent.
        assertEquals(0xFF.toByte(), frame.data[0])
        assertEquals(0xD8.toByte(), frame.data[1])
    }

    @Test
    fun pausedPreviewSendsNoFrame() {
        watch.completeSetup()
        watch.startService()
        val wrapper = watch.startCamera()

        watch.send("/pause_preview")
        watch.deliverFrame(wrapper)
        // The lookup is null because no frame at all went out while the preview was paused, not
        // merely no new frame.
        assertNull(watch.last("/show_preview"))

        watch.send("/resume_preview")
        watch.deliverFrame(wrapper)
        assertTrue(watch.last("/show_preview") != null)
    }

    @Test
    fun cameraThatFailsToOpenReportsTheErrorAndStopsTheService() {
        watch.completeSetup()
        // The stored camera is the front one, which this device lacks
        watch.prefs.putInt(watch.prefs.cameraTypeKey, 1)
        val service = watch.startService()
        watch.startCamera()

        assertEquals("Can not connect to the camera", watch.last("/start_camera/error")?.data?.let { String(it) })
        // The stop is checked only after 500 ms of main-looper time have run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
