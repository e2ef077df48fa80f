package com.ua.selvirex.wearcamera

import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ua.selvirex.wearcamera.services.CameraService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration
import com.ua.selvirex.wearcamera.screens.MainActivity as LauncherScreen
import com.ua.selvirex.wearcamera.ui.MainActivity as UiScreen

/** The watch screens connect to the phone's camera service over the wearable stand-in and show its preview. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JdkJpegYuvImage::class])
class WatchScreenTest {

    private val phone = WatchAndCamera()

    /**
     * The phone's part after the watch's start request: the system creates the camera service the
     * listener started, and the camera overlay gets its surface, as on a device.
     */
    private fun phoneStarts(): Pair<ServiceController<CameraService>, LegacyCameraWrapper> {
        val service = Robolectric.buildService(CameraService::class.java, shadowOf(phone.app).nextStartedService)
            .create().startCommand(0, 1)
        phone.idle()
        val wrapper = App.appComponent.cameraController().cameraWrapper as LegacyCameraWrapper
        wrapper.onSurfaceTextureAvailable(SurfaceTexture(false), 320, 240)
        phone.idle()
        return service to wrapper
    }

    private fun <T : View> FragmentActivity.view(id: Int): T = findViewById(id)!!

    private fun FragmentActivity.showsPreviewFrame(): Boolean {
        val camera = supportFragmentManager.findFragmentByTag(CameraFragment::class.java.toString()) as CameraFragment
        return camera.requireView().findViewById<ImageView>(R.id.previewImageView)!!.drawable is BitmapDrawable &&
            camera.binding.loadingLayout.visibility == View.GONE
    }

    @Test
    fun launcherReachesTheCameraPreviewAndShowsAFrame() {
        phone.completeSetup()
        val activity = Robolectric.buildActivity(LauncherScreen::class.java).setup().get()
        phone.idle()
        assertEquals("/start_app", phone.last("/start_app")?.path)

        val (_, wrapper) = phoneStarts()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.contentLayout).visibility)

        phone.deliverFrame(wrapper)
        assertTrue(activity.showsPreviewFrame())
    }

    @Test
    fun cameraErrorShowsTheMessageAndRefreshReachesThePreview() {
        phone.completeSetup()
        // The stored camera is the front one, which this device lacks
        phone.prefs.putInt(phone.prefs.cameraTypeKey, 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        phone.idle()
        val (failed, _) = phoneStarts()

        assertEquals(View.VISIBLE, activity.view<View>(R.id.errorLayout).visibility)
        assertEquals("Can not connect to the camera", activity.view<TextView>(R.id.errorTextView).text.toString())

        // The phone's service stops itself after the error; the system then destroys it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(shadowOf(failed.get()).isStoppedBySelf)
        failed.destroy()
        phone.prefs.putInt(phone.prefs.cameraTypeKey, 0)

        assertTrue(activity.view<View>(R.id.refreshButton).performClick())
        phone.idle()
        val (_, wrapper) = phoneStarts()
        phone.deliverFrame(wrapper)

        assertEquals(View.GONE, activity.view<View>(R.id.errorLayout).visibility)
        assertTrue(activity.showsPreviewFrame())
    }

    @Test
    fun enteringAmbientShowsTheWaitingText() {
        val activity = Robolectric.buildActivity(UiScreen::class.java).setup().get()
        phone.idle()

        // The watch's display dims
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        phone.idle()

        assertEquals(View.VISIBLE, activity.view<View>(R.id.ambientLayout).visibility)
        assertEquals("Waiting", activity.view<TextView>(R.id.ambientTextView).text.toString())
    }

    @Test
    @Config(qualifiers = "w192dp-h192dp-round-xhdpi")
    fun uiScreenShowsTheConnectingTextBeforeThePhoneAnswers() {
        val activity = Robolectric.buildActivity(UiScreen::class.java).setup().get()
        phone.idle()

        val status = activity.view<TextView>(R.id.statusTextView)
        assertTrue(status.isShown)
        assertEquals(activity.getString(R.string.preparing_settings), status.text.toString())
    }

    @Test
    fun pausingSendsStopApp() {
        val controller = Robolectric.buildActivity(LauncherScreen::class.java).setup()
        phone.idle()

        controller.pause()
        phone.idle()

        assertEquals("/stop_app paired-node", phone.last("/stop_app")?.path)
    }

    /**
     * [screen] is paused and resumed (the watch display goes off and on) before the phone answers,
     * then the phone starts: it keeps one loading and one camera fragment and asks for the camera once.
     */
    private fun resumeBeforeThePhoneAnswers(screen: Class<out FragmentActivity>) {
        phone.completeSetup()
        val controller = Robolectric.buildActivity(screen).setup()
        phone.idle()
        controller.pause().resume()
        phone.idle()

        val fragments = controller.get().supportFragmentManager.fragments
        assertEquals(1, fragments.count { it is LoadingFragment })
        assertEquals(1, fragments.count { it is CameraFragment })
        phoneStarts()
        assertEquals(1, phone.messages.count { it.path == "/start_camera" })
    }

    @Test
    fun mainScreenResumedBeforeThePhoneAnswersAsksForTheCameraOnce() = resumeBeforeThePhoneAnswers(MainActivity::class.java)

    @Test
    fun uiScreenResumedBeforeThePhoneAnswersAsksForTheCameraOnce() = resumeBeforeThePhoneAnswers(UiScreen::class.java)
}
