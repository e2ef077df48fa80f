package com.ua.selvirex.wearcamera

import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CurrentState
import com.ua.selvirex.wearcamera.services.CameraService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import com.ua.selvirex.wearcamera.screens.MainActivity as LauncherScreen
import com.ua.selvirex.wearcamera.ui.MainActivity as UiScreen

/** The watch's capture controls, settings, device chooser and gallery against the phone's camera service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegCamera::class])
class WatchControlsTest {

    private val phone = WatchAndCamera()
    private lateinit var activity: FragmentActivity

    @Before
    fun completeSetup() {
        phone.completeSetup()
        // The phone's storage folder (the tree completeSetup chose)
        File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs()
    }

    /** Starts a watch screen; the phone's service starts for it and its camera gets a surface, as on a device. */
    private fun open(screen: Class<out FragmentActivity>) {
        activity = Robolectric.buildActivity(screen).setup().get()
        phone.idle()
        Robolectric.buildService(CameraService::class.java, shadowOf(phone.app).nextStartedService).create().startCommand(0, 1)
        phone.idle()
        val wrapper = App.appComponent.cameraController().cameraWrapper as LegacyCameraWrapper
        wrapper.onSurfaceTextureAvailable(SurfaceTexture(false), 320, 240)
        phone.idle()
    }

    private inline fun <reified T : Fragment> fragment(): T? =
        activity.supportFragmentManager.findFragmentByTag(T::class.java.toString()) as T?

    private fun click(id: Int) {
        assertTrue(activity.findViewById<View>(id)!!.performClick())
        phone.idle()
    }

    private val viewModel get() = ViewModelProvider(activity).get(MainViewModel::class.java)

    @Test
    fun shutterLeavesAPhotoOnThePhoneAndTheStateReturnsToPreview() {
        open(LauncherScreen::class.java)
        val states = ArrayList<CurrentState>()
        viewModel.state.observeForever { states.add(it) }

        click(R.id.takePhotoButton)

        assertEquals(listOf(CurrentState.PREVIEW, CurrentState.PHOTO_TAKING, CurrentState.PREVIEW), states)
        val photos = File(Environment.getExternalStorageDirectory(), "DCIM").walk().filter { it.isFile && it.length() > 0 }
        assertEquals(1, photos.count())
    }

    @Test
    fun videoStartThenStopReportsRecordingThenPreview() {
        phone.prefs.putInt(phone.prefs.cameraModeKey, CameraMode.VIDEO.id)
        open(MainActivity::class.java)
        val buttons = fragment<ButtonsFragment>()!!

        click(R.id.videoButton)
        assertTrue(buttons.isRecordingVideo())

        click(R.id.stopButton)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(buttons.isRecordingVideo())
        assertEquals(CurrentState.PREVIEW, viewModel.state.value)
    }

    @Test
    fun settingsRowChangesThePhoneValueAndShowsTheReply() {
        open(LauncherScreen::class.java)
        click(R.id.settingsButton)
        // The rows are in the order the phone's settings are listed; the timer is the sixth.
        val timerRow = activity.findViewById<LinearLayout>(R.id.settingsList)!!.getChildAt(5)
        assertEquals("OFF", timerRow.findViewById<TextView>(R.id.valueTextView)!!.text.toString())

        timerRow.performClick()
        phone.idle()

        assertEquals(1, phone.prefs.getInt(phone.prefs.timerModeKey))
        assertEquals("ON 3", timerRow.findViewById<TextView>(R.id.valueTextView)!!.text.toString())
    }

    @Test
    fun galleryShowsThePhonesPhoto() {
        open(UiScreen::class.java)
        click(R.id.takePhotoButton)
        click(R.id.deviceButton)
        click(R.id.galleryButton)

        val gallery = fragment<GalleryFragment>()!!
        val photo = gallery.requireView().findViewById<ImageView>(R.id.photoImageView)!!
        assertTrue(photo.drawable is BitmapDrawable)

        click(R.id.backButton)
        assertNull(fragment<GalleryFragment>())
        assertFalse(viewModel.previewPaused)
    }

    @Test
    fun settingsAndDeviceChooserOpenAndCloseWithThePreviewPausedAndResumed() {
        open(UiScreen::class.java)
        val buttons = fragment<ButtonsFragment>()!!

        click(R.id.settingsButton)
        assertNotNull(fragment<SettingsFragment>())
        assertTrue(buttons.isHidden)
        assertTrue(viewModel.previewPaused)
        click(R.id.closeButton)
        assertNull(fragment<SettingsFragment>())
        assertFalse(buttons.isHidden)
        assertFalse(viewModel.previewPaused)

        click(R.id.deviceButton)
        assertTrue(viewModel.previewPaused)
        click(R.id.phoneButton)
        assertNull(fragment<DeviceChooserFragment>())
        assertFalse(buttons.isHidden)
        assertFalse(viewModel.previewPaused)
        assertEquals("/resume_preview", phone.messages.last { it.path.endsWith("_preview") }.path)
    }

    @Test
    @Config(qualifiers = "w192dp-h192dp-round-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun everyControlFitsOnASmallRoundWatch() {
        open(UiScreen::class.java)
        val screenWidth = activity.window.decorView.width
        val buttons = fragment<ButtonsFragment>()!!.requireView().touchables.filterIsInstance<Button>()

        assertEquals(8, buttons.size)
        for (button in buttons) {
            val label = button.text.toString()
            val left = IntArray(2).also { button.getLocationOnScreen(it) }[0]
            assertTrue(label, left >= 0 && left + button.width <= screenWidth)
            assertTrue(label, button.width >= 40 * activity.resources.displayMetrics.density)
            // A label may wrap only between words
            val lineEnds = (0 until button.layout.lineCount - 1).map { button.layout.getLineEnd(it) }
            assertTrue(label, lineEnds.all { label[it - 1] == ' ' })
        }
    }
}

