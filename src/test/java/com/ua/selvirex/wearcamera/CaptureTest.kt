/*
 * Takes photos, timed photos, time-lapse series and videos through the legacy camera API, with
 * JpegCamera making each takePicture deliver a small real JPEG at once. startCamera writes the
 * camera and timer modes to preferences before the service starts. Countdowns run on a real timer,
 * so awaitReplies polls the replies with real sleeps for up to ten seconds. Results are checked as
 * files under DCIM and as paths handed to the media scanner.
 */
package com.ua.selvirex.wearcamera

import android.app.NotificationManager
import android.hardware.Camera
import android.media.AudioManager
import android.os.Environment
import android.os.Looper
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CurrentState
import com.ua.selvirex.wearcamera.enums.SoundMode
import com.ua.selvirex.wearcamera.enums.TimeLapseMode
import com.ua.selvirex.wearcamera.enums.TimerMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The watch takes photos, time-lapse series and videos with the phone's camera (legacy camera API). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegCamera::class])
class CaptureTest {

    private val watch = WatchAndCamera()
    /**
     * Runs for each test instance, so DCIM exists when each test starts; one test deletes it so
     * that a recording cannot start.
     */
    private val dcim = File(Environment.getExternalStorageDirectory(), "DCIM").apply { mkdirs() }

    private fun startCamera(cameraMode: CameraMode, timerMode: TimerMode = TimerMode.OFF) {
        watch.completeSetup()
        // The modes are stored before startService and startCamera, so the camera starts in them.
        watch.prefs.putInt(watch.prefs.cameraModeKey, cameraMode.id)
        watch.prefs.putInt(watch.prefs.timerModeKey, timerMode.id)
        watch.startService()
        watch.startCamera()
    }

    /** The countdown runs on a real one-second timer: waits until the watch got [count] [command] replies. */
    private fun awaitReplies(command: String, count: Int) {
        val end = System.currentTimeMillis() + 10_000
        // Gives up after ten seconds without failing, so a missing reply shows up in the caller's
        // next assertion.
        while (watch.messages.count { it.path == command } < count && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            watch.idle()
        }
    }

    /**
     * walk recurses, so shots in series folders below TimeLapse are counted, and the isFile filter
     * also drops the folder itself when it does not exist.
     */
    private fun files(folder: String) = File(dcim, folder).walk().filter { it.isFile }.toList()

    @Test
    fun takePhotoSavesJpegAndRepliesSuccess() {
        startCamera(CameraMode.PHOTO)
        watch.send("/take_photo")

        assertNotNull(watch.last("/take_photo/start"))
        assertNotNull(watch.last("/take_photo/success"))
        val photo = files("Photo").single()
        assertEquals(0xD8.toByte(), photo.readBytes()[1])
        // The scanned path must end in DCIM/Photo/<name>, so the file is registered where it was
        // saved.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().any { it.endsWith("DCIM/Photo/" + photo.name) })
    }

    @Test
    fun photoWithTimerWaitsForTheCountdown() {
        startCamera(CameraMode.PHOTO, TimerMode.ON_3)
        watch.send("/take_photo")
        // Right after the command with a three-second timer, there is no start reply and no file
        // yet.
        assertNull(watch.last("/take_photo/start"))
        assertTrue(files("Photo").isEmpty())

        awaitReplies("/take_photo/success", 1)
        assertNotNull(watch.last("/take_photo/start"))
        assertEquals(1, files("Photo").size)
    }

    @Test
    fun timeLapsePutsItsShotsInOneSeriesFolder() {
        watch.prefs.putInt(watch.prefs.timeLapseModeKey, TimeLapseMode.ON_1.id)
        startCamera(CameraMode.TIME_LAPSE)
        watch.send("/time_lapse")

        // Two success replies mean two shots; stop then ends the series before the files are
        // counted.
        awaitReplies("/time_lapse/success", 2)
        watch.send("/current_state_action/stop")
        val shots = files("TimeLapse")
        assertEquals(2, shots.size)
        // All shots of one series share one parent folder.
        assertEquals(1, shots.map { it.parentFile }.distinct().size)
    }

    @Test
    fun stopDuringCountdownCancelsIt() {
        startCamera(CameraMode.PHOTO, TimerMode.ON_3)
        watch.send("/take_photo")
        watch.send("/current_state_action/stop")

        assertNotNull(watch.last("/current_state_action/stop_success"))
        // Stopping during the countdown stops the endless timer, returns the state to PREVIEW and
        // leaves no photo.
        assertFalse(App.appComponent.endlessTimer().isRunning)
        assertEquals(CurrentState.PREVIEW, App.appComponent.cameraController().getCurrentState())
        assertTrue(files("Photo").isEmpty())
    }

    @Test
    fun videoStoppedRightAfterTheStartRecordsItsFirstSecondIntoAFile() {
        startCamera(CameraMode.VIDEO)
        watch.send("/video_record")
        assertNotNull(watch.last("/video_record/start"))
        val recorder = App.appComponent.cameraController().cameraWrapper.recorderHolder.recorder!!
        watch.send("/current_state_action/stop")

        // Right after the stop, the recorder is still recording and no stop reply has gone out;
        // one second of looper time later it is released and the reply is sent.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).state)
        assertNull(watch.last("/current_state_action/stop_success"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
        assertNotNull(watch.last("/current_state_action/stop_success"))
        val video = files("Video").single()
        assertTrue(video.name.endsWith(".mp4"))
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().any { it.endsWith("DCIM/Video/" + video.name) })
    }

    @Test
    fun videoThatCannotStartWithSoundOffGivesTheRingerBack() {
        // Granting notification-policy access lets the service change the ringer mode when sound
        // is off.
        shadowOf(watch.app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        watch.prefs.putInt(watch.prefs.soundModeKey, SoundMode.OFF.id)
        startCamera(CameraMode.VIDEO)
        // DCIM is deleted after the camera has started, so the recording cannot start; afterwards
        // the ringer must be back to NORMAL.
        dcim.deleteRecursively()
        watch.send("/video_record")

        assertTrue(files("Video").isEmpty())
        assertEquals(AudioManager.RINGER_MODE_NORMAL, watch.app.getSystemService(AudioManager::class.java)!!.ringerMode)
    }
}

/** The device's camera: a capture delivers a small real JPEG (Robolectric's camera delivers an empty one). */
@Implements(Camera::class)
class JpegCamera : ShadowCamera() {
    /**
     * The real camera, passed back to the JPEG callback.
     */
    @RealObject
    lateinit var camera: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        // The shutter callback runs before the JPEG callback, both on the calling thread; the raw
        // callback is never called.
        shutter?.onShutter()
        jpeg?.onPictureTaken(jpeg(64, 48), camera)
    }
}

/**
 * Encodes a black RGB image of the given size as JPEG with ImageIO; other tests in this package
 * use it for photo bytes.
 */
fun jpeg(width: Int, height: Int): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
