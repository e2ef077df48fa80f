/*
 * Drives the watch camera screen by stacking fragments in fixed containers and swapping them as
 * the user moves between the preview, settings, the device chooser and the gallery. Each onResume
 * builds a fresh loading fragment and camera fragment. When settings load, the camera fragment's
 * messenger sends "/start_camera", and when the camera reports it started, a buttons fragment is
 * added whose callbacks open the other screens. Fragments are found again by tags made from their
 * class names, so each add and its find helper must use the same tag. Opening an overlay pauses
 * the phone preview and closing it resumes it; ambient mode does the same, and onPause sends
 * "/stop_app".
 */
package com.ua.selvirex.wearcamera.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.ua.selvirex.wearcamera.ActivityBindings
import com.ua.selvirex.wearcamera.ActivityMainBinding
import androidx.wear.ambient.AmbientModeSupport
import com.ua.selvirex.wearcamera.ButtonsFragment
import com.ua.selvirex.wearcamera.CameraFragment
import com.ua.selvirex.wearcamera.DeviceChooserFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.ua.selvirex.wearcamera.GalleryFragment
import com.ua.selvirex.wearcamera.LoadingFragment
import com.ua.selvirex.wearcamera.MainViewModel
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.SettingsFragment
import androidx.lifecycle.ViewModelProviders
import com.ua.selvirex.wearcamera.WearMessenger
import com.ua.selvirex.wearcamera.enums.CurrentState

/**
 * Being the ambient callback provider lets AmbientModeSupport.attach in onCreate route ambient
 * enter and exit events to getAmbientCallback.
 */
class MainActivity : FragmentActivity(), AmbientModeSupport.AmbientCallbackProvider {

    /**
     * Scoped to this activity through ViewModelProviders, so it survives configuration changes;
     * onPause uses its messenger to talk to the phone.
     */
    private val model: MainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    /**
     * Created on first access, which happens in onCreate when the activity and the view model are
     * handed to it.
     */
    private val binding: ActivityMainBinding by lazy {
        ActivityBindings.bind<ActivityMainBinding>(this)
    }

    /**
     * Set in onCreate. Every find helper and transaction reads it, so none of them may run before
     * onCreate.
     */
    private lateinit var fm: FragmentManager

    private lateinit var ambientController: AmbientModeSupport.AmbientController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.activity = this
        binding.viewModel = model

        // Keeps the watch display on while this window is visible, so the screen timeout does not
        // cut off the preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        fm = supportFragmentManager

        // After attach, entering and leaving ambient mode invokes the callback returned by
        // getAmbientCallback.
        ambientController = AmbientModeSupport.attach(this)
    }

    /**
     * Builds the settings loader. It gets no tag, so nothing finds it again; only onResume's
     * replace of its container swaps it out.
     */
    private fun createLoadingFragment(): LoadingFragment {
        val fragment = LoadingFragment()
        fragment.listener = object : LoadingFragment.LoadingListener {
            override fun onSettingsLoaded() {
                // The loader is hidden, not removed, so it stays in its container until the next
                // showMainFragments replaces it.
                fm.beginTransaction()
                    .hide(fragment)
                    .commit()

                // Settings are ready: show the loading state and ask the phone to open its camera
                findCameraFragment()?.let {
                    it.binding.loadingLayout.visibility = View.VISIBLE
                    it.viewModel.messenger.sendMessage("/start_camera")
                }
            }
        }


        return fragment
    }

    /**
     * The two callbacks decide what covers the preview: success installs the buttons fragment, and
     * failure hides everything behind the error text.
     */
    private fun createCameraFragment(): CameraFragment {
        val fragment = CameraFragment()
        fragment.listener = object : CameraFragment.CameraListener {
            override fun onCameraStarted() {
                // A restart after an earlier error clears the message before the controls come
                // back.
                binding.errorLayout.visibility = View.GONE
                fm.beginTransaction().apply {
                    // This check stops a repeated start event from stacking a second buttons
                    // fragment under the same tag. If one exists, only the settings removal below
                    // runs.
                    if (findButtonsFragment() == null) {
                        val buttonsFragment = ButtonsFragment()
                        buttonsFragment.listener = object : ButtonsFragment.ButtonsListener {
                            override fun onSettingsClick() {
                                // The phone is told to pause before settings cover the camera, and
                                // onCloseSettings resumes it, so the two calls stay paired.
                                pauseCameraPreview()

                                fm.beginTransaction().apply {
                                    findButtonsFragment()?.let {
                                        hide(it)
                                    }

                                    val settingsFragment = SettingsFragment()
                                    settingsFragment.listener = object : SettingsFragment.SettingsListener {
                                        override fun onCloseSettings() {
                                            resumeCameraPreview()
                                            fm.beginTransaction().apply {
                                                findSettingsFragment()?.let {
                                                    remove(it)
                                                }
                                                findButtonsFragment()?.let {
                                                    show(it)
                                                }
                                                commit()
                                            }
                                        }
                                    }

                                    // The tag must match the one findSettingsFragment looks up, or
                                    // neither closing settings nor a camera restart could remove
                                    // it.
                                    add(
                                        R.id.settingsLayout,
                                        settingsFragment,
                                        SettingsFragment::class.java.toString()
                                    )
                                    commit()
                                }
                            }

                            // Follows the same pattern as settings: pause, hide the controls, then
                            // overlay the chooser. The chooser's own listener resumes the preview
                            // and shows the controls again.
                            override fun onDeviceClick() {
                                pauseCameraPreview()

                                fm.beginTransaction().apply {
                                    findButtonsFragment()?.let {
                                        hide(it)
                                    }
                                    add(R.id.chooseDeviceFragment, createChooseDeviceFragment(), DeviceChooserFragment::class.java.toString())
                                    commit()
                                }

                            }

                            // These come from the buttons fragment and only flip flags in the
                            // camera view model. They send neither "/pause_preview" nor
                            // "/resume_preview".
                            override fun onPreviewPaused() {
                                pausePreviewState()
                            }

                            override fun onPreviewResumed() {
                                resumePreviewState()
                            }
                        }

                        add(R.id.buttonsLayout, buttonsFragment, ButtonsFragment::class.java.toString())
                    }

                    // A settings screen left open when the camera starts or restarts is dropped,
                    // for example one hidden earlier by onCameraError.
                    findSettingsFragment()?.let {
                        remove(it)
                    }

                    commit()
                }
            }

            // Fragments are hidden, not removed, so the camera fragment can still be found by its
            // tag. The next onResume rebuilds the screen through showMainFragments.
            override fun onCameraError(errorMessage: String) {
                binding.errorLayout.visibility = View.VISIBLE
                binding.errorTextView.text = errorMessage

                val cameraFragment = findCameraFragment()
                val buttonsFragment = findButtonsFragment()
                val settingsFragment = findSettingsFragment()

                with(fm.beginTransaction()) {
                    cameraFragment?.let {
                        hide(cameraFragment)
                    }
                    buttonsFragment?.let {
                        hide(buttonsFragment)
                    }
                    settingsFragment?.let {
                        hide(settingsFragment)
                    }
                    commit()
                }
            }
        }

        return fragment
    }

    /**
     * Entering ambient mode pauses the phone preview and covers the screen with a status panel;
     * leaving it removes the panel and resumes the preview.
     */
    override fun getAmbientCallback(): AmbientModeSupport.AmbientCallback {
        return object : AmbientModeSupport.AmbientCallback() {
            override fun onEnterAmbient(ambientDetails: Bundle?) {
                pauseCameraPreview()
                binding.ambientLayout.visibility = View.VISIBLE
                findButtonsFragment()?.let {
                    // The text and icon follow the buttons fragment's state; for example,
                    // TIME_LAPSE_RUNNING shows the recording text with the time-lapse icon. For
                    // any other state, the else branch leaves the panel's previous text and icon.
                    when(it.viewModel.state.value) {
                        CurrentState.PREVIEW -> {
                            binding.ambientText.setText(R.string.waiting)
                            binding.ambientIcon.setImageResource(R.drawable.ic_sleep_black_24dp)
                        }
                        CurrentState.TIME_LAPSE_RUNNING -> {
                            binding.ambientText.setText(R.string.recording)
                            binding.ambientIcon.setImageResource(R.drawable.ic_timelapse_black_24dp)
                        }
                        CurrentState.VIDEO_RECORDING -> {
                            binding.ambientText.setText(R.string.recording)
                            binding.ambientIcon.setImageResource(R.drawable.ic_videocam_black_24dp)
                        }
                        CurrentState.PHOTO_TAKING -> {
                            binding.ambientText.setText(R.string.recording)
                            binding.ambientIcon.setImageResource(R.drawable.ic_timelapse_black_24dp)
                        }
                        else -> {
                        }
                    }
                } ?: run {
                    // When there is no buttons fragment because the camera has not started, the
                    // panel shows the waiting text and the sleep icon.
                    binding.ambientText.setText(R.string.waiting)
                    binding.ambientIcon.setImageResource(R.drawable.ic_sleep_black_24dp)
                }
            }

            override fun onExitAmbient() {
                resumeCameraPreview()
                binding.ambientLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Runs after onCreate each time the activity returns to the foreground, so the loading and
     * camera fragments are rebuilt each time.
     */
    override fun onResume() {
        super.onResume()

        showMainFragments()
    }

    override fun onPause() {
        super.onPause()

        // Tell the connected phone to close its camera app, then drop the connection either way
        if (model.messenger.isConnected() && model.messenger.connectedNode != null) {
            // The node id follows after a space, so an id "n1" gives "/stop_app n1". Disconnecting
            // inside the callback lets the send complete first.
            model.messenger.sendMessage("/stop_app ${model.messenger.connectedNode?.id}", object : WearMessenger.ResultCallback {
                override fun onSuccess() {
                    model.messenger.disconnect()
                }

                override fun onFailure(result: Int) {
                    model.messenger.disconnect()
                }
            })
        }
    }

    /**
     * Resets the screen to its starting layout: the error is hidden, the controls are removed, and
     * a fresh loader and camera fragment fill their containers. Removing the buttons fragment lets
     * the null check in onCameraStarted add a new one.
     */
    fun showMainFragments() {
        binding.errorLayout.visibility = View.GONE

        val buttonsFragment = findButtonsFragment()

        with(fm.beginTransaction()) {
            buttonsFragment?.let {
                remove(it)
            }

            replace(R.id.settingsLoadingLayout, createLoadingFragment())
            // Replacing with the same tag swaps out any earlier camera fragment, so
            // findCameraFragment returns the new one after the commit.
            replace(R.id.cameraLayout, createCameraFragment(), CameraFragment::class.java.toString())
            commit()
        }
    }

    /**
     * Returns null when no fragment has the tag, or when the tagged fragment is another type. The
     * other find helpers apply the same rule to their own tags.
     */
    private fun findCameraFragment(): CameraFragment? {
        val fragment = fm.findFragmentByTag(CameraFragment::class.java.toString())
        fragment?.let {
            if (fragment is CameraFragment) {
                return fragment
            }
        }

        return null
    }

    private fun findSettingsFragment(): SettingsFragment? {
        val fragment = fm.findFragmentByTag(SettingsFragment::class.java.toString())
        fragment?.let {
            if (fragment is SettingsFragment) {
                return fragment
            }
        }

        return null
    }

    private fun findButtonsFragment(): ButtonsFragment? {
        val fragment = fm.findFragmentByTag(ButtonsFragment::class.java.toString())
        fragment?.let {
            if (fragment is ButtonsFragment) {
                return fragment
            }
        }

        return null
    }

    /**
     * Results go to whichever of the buttons and settings fragments is present. requestCode is not
     * checked here, so each fragment receives codes it did not request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        findButtonsFragment()?.let {
            it.onActivityResult(requestCode, resultCode, data)
        }

        findSettingsFragment()?.let {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Sets the paused flag, zeroes lastPreviewTime, and sends "/pause_preview" through the camera
     * fragment's messenger. Without a camera fragment it does nothing, and no message goes out.
     */
    private fun pauseCameraPreview() {
        findCameraFragment()?.let {
            it.viewModel.previewPaused = true
            it.viewModel.lastPreviewTime = 0L
            it.viewModel.messenger.sendMessage("/pause_preview")
        }
    }

    /**
     * Counterpart of pauseCameraPreview. It leaves lastPreviewTime alone because pausing already
     * zeroed it.
     */
    private fun resumeCameraPreview() {
        findCameraFragment()?.let {
            it.viewModel.previewPaused = false
            it.viewModel.messenger.sendMessage("/resume_preview")
        }
    }

    /**
     * The chooser's back action removes the chooser and restores the controls with the preview
     * resumed; its gallery action swaps the chooser for the gallery.
     */
    private fun createChooseDeviceFragment(): DeviceChooserFragment {
        val chooseDeviceFragment = DeviceChooserFragment()
        chooseDeviceFragment.listener =
                                    object : DeviceChooserFragment.DeviceChooserListener {
            override fun onBackToCamera() {
                resumeCameraPreview()

                val transaction = fm.beginTransaction()
                findChooseDeviceFragment()?.let {
                    transaction.remove(it)
                }
                findButtonsFragment()?.let {
                    transaction.show(it)
                }
                transaction.commit()
            }

            // While the gallery is open, the preview stays paused and the buttons stay hidden.
            // Only onBackFromGallery resumes the preview and shows the buttons.
            override fun onGalleryClick() {
                val transaction = fm.beginTransaction()
                findChooseDeviceFragment()?.let {
                    transaction.remove(it)
                }

                val galleryFragment = GalleryFragment()
                galleryFragment.listener = object : GalleryFragment.GalleryListener {
                    override fun onBackFromGallery() {
                        resumeCameraPreview()

                        fm.beginTransaction().apply {
                            findGalleryFragment()?.let {
                                remove(it)
                            }
                            findButtonsFragment()?.let {
                                show(it)
                            }
                            commit()
                        }
                    }
                }
                transaction.add(R.id.galleryFragment, galleryFragment, GalleryFragment::class.java.toString())
                transaction.commit()
            }
        }

        return chooseDeviceFragment
    }

    /**
     * Matches pauseCameraPreview's flag changes, including zeroing lastPreviewTime, but sends no
     * message to the phone.
     */
    private fun pausePreviewState() {
        findCameraFragment()?.let {
            it.viewModel.previewPaused = true
            it.viewModel.lastPreviewTime = 0L
        }
    }

    private fun resumePreviewState() {
        findCameraFragment()?.let {
            it.viewModel.previewPaused = false
        }
    }

    private fun findChooseDeviceFragment(): DeviceChooserFragment? {
        val fragment = fm.findFragmentByTag(DeviceChooserFragment::class.java.toString())
        fragment?.let {
            if (fragment is DeviceChooserFragment) {
                return fragment
            }
        }

        return null
    }

    /**
     * Used only by the gallery's back callback, so the gallery fragment can remove itself.
     */
    private fun findGalleryFragment(): GalleryFragment? {
        val fragment = fm.findFragmentByTag(GalleryFragment::class.java.toString())
        fragment?.let {
            if (fragment is GalleryFragment) {
                return fragment
            }
        }

        return null
    }
}
