/*
 * Hosts the watch screen: it keeps the display on, attaches ambient mode support and, on every
 * resume, shows a LoadingFragment while removing any preview and camera fragments. Fragments are
 * found by the string of their class as tag, so they must have been added under that same tag. On
 * pause it tells the connected node to stop the app and posts a notification if video or
 * time-lapse capture is running. Entering ambient mode pauses the camera preview by message and
 * shows an overlay for the current camera state. Leaving it resumes the preview and hides the
 * overlay.
 */
package com.ua.selvirex.wearcamera.screens

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.wear.ambient.AmbientModeSupport
import com.ua.selvirex.wearcamera.ActivityMainBinding
import com.ua.selvirex.wearcamera.CameraFragment
import com.ua.selvirex.wearcamera.ButtonsFragment
import com.ua.selvirex.wearcamera.LoadingFragment
import com.ua.selvirex.wearcamera.MainViewModel
import com.ua.selvirex.wearcamera.OpenSettingsCallback
import com.ua.selvirex.wearcamera.PreviewFragment
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.SettingsFragment
import com.ua.selvirex.wearcamera.enums.CurrentState

class MainActivity : FragmentActivity(), AmbientModeSupport.AmbientCallbackProvider {

    /**
     * Shared by the companion helpers, which reach it through the activity they are given.
     */
    private val fragmentManager: FragmentManager by lazy { supportFragmentManager }

    private val viewModel: MainViewModel by viewModels()

    /**
     * The content view is set on first access, which onCreate makes after super.onCreate has run.
     */
    private val binding: ActivityMainBinding by lazy {
        DataBindingUtil.setContentView<ActivityMainBinding>(this, R.layout.activity_main)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        AmbientModeSupport.attach(this)

        // Runs on create, while onPause may post a camera-running notification.
        viewModel.removeCameraNotifications()
    }

    override fun onPause() {
        super.onPause()

        // Checked first so requireConnectedNode is only called when a node exists; the message is
        // "/stop_app " followed by that node's id.
        if (viewModel.messenger.connectedNode != null) {
            viewModel.messenger.sendMessage("/stop_app " + viewModel.messenger.requireConnectedNode().id)
        }

        viewModel.state.value?.let {
            // Only video recording and time-lapse get a notification; PREVIEW, PHOTO_TAKING and a
            // null state post nothing.
            if (it == CurrentState.VIDEO_RECORDING || it == CurrentState.TIME_LAPSE_RUNNING) {
                viewModel.showCameraRunningNotification(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Every resume, including a return from the background, starts again at the loading
        // screen.
        showLoadingScreen()
    }

    private fun findPreviewFragment(): PreviewFragment? {
        return fragmentManager.findFragmentByTag(PreviewFragment::class.java.toString()) as? PreviewFragment
    }

    private fun findCameraFragment(): CameraFragment? {
        return fragmentManager.findFragmentByTag(CameraFragment::class.java.toString()) as? CameraFragment
    }

    fun showLoadingScreen() {
        binding.contentLayout.visibility = View.GONE

        // Removal and replacement happen in one transaction, so both camera fragments leave
        // together as the loading fragment appears.
        fragmentManager.beginTransaction().apply {
            findPreviewFragment()?.let {
                remove(it)
            }

            findCameraFragment()?.let {
                remove(it)
            }

            // A new LoadingFragment is built on each call, and its listener is set before it is
            // added.
            val loadingFragment = LoadingFragment()
            loadingFragment.listener = OpenSettingsCallback(this@MainActivity, loadingFragment)
            replace(R.id.loadingLayout, loadingFragment)

            // Does not throw when called after the state is saved, but the change may then be lost
            // on restore.
            commitAllowingStateLoss()
        }
    }

    /**
     * Call back for AmbientModeSupport
     */
    override fun getAmbientCallback(): AmbientModeSupport.AmbientCallback = AmbientModeCallback()

    /**
     * An inner class, so it can use the activity's binding and fragment lookups.
     */
    inner class AmbientModeCallback : AmbientModeSupport.AmbientCallback() {

        override fun onEnterAmbient(ambientDetails: Bundle?) {
            pausePreview(this@MainActivity)

            binding.ambientLayout.visibility = View.VISIBLE

            val previewFragment = findPreviewFragment()

            if (previewFragment != null) {
                // Photo, video and time-lapse all show the recording text with their own icon; any
                // other state leaves the overlay's text and image as they were.
                when (previewFragment.viewModel.cameraState.currentState) {
                    CurrentState.PREVIEW -> {
                        binding.ambientStateText.setText(R.string.waiting)
                        binding.ambientStateImage.setImageResource(R.drawable.ic_baseline_sleep_24)
                    }
                    CurrentState.PHOTO_TAKING -> {
                        binding.ambientStateText.setText(R.string.recording)
                        binding.ambientStateImage.setImageResource(R.drawable.ic_baseline_photo_camera_24)
                    }
                    CurrentState.VIDEO_RECORDING -> {
                        binding.ambientStateText.setText(R.string.recording)
                        binding.ambientStateImage.setImageResource(R.drawable.ic_baseline_videocam_24)
                    }
                    CurrentState.TIME_LAPSE_RUNNING -> {
                        binding.ambientStateText.setText(R.string.recording)
                        binding.ambientStateImage.setImageResource(R.drawable.ic_baseline_timelapse_24)
                    }
                    else -> {}
                }

            } else {
                // With no preview fragment the overlay falls back to the waiting text and sleep
                // icon.
                binding.ambientStateText.setText(R.string.waiting)
                binding.ambientStateImage.setImageResource(R.drawable.ic_baseline_sleep_24)
            }
        }

        // Left empty, so the overlay is not refreshed while ambient mode lasts.
        override fun onUpdateAmbient() {

        }

        override fun onExitAmbient() {
            resumePreview(this@MainActivity)

            binding.ambientLayout.visibility = View.GONE
        }
    }

    companion object {

        /**
         * These helpers take the activity as a parameter because the companion has no instance,
         * yet they can still use its private members.
         */
        fun findControlsFragment(activity: MainActivity): ButtonsFragment? {
            return activity.fragmentManager.findFragmentByTag(ButtonsFragment::class.java.toString()) as? ButtonsFragment
        }

        fun findSettingsFragment(activity: MainActivity): SettingsFragment? {
            return activity.fragmentManager.findFragmentByTag(SettingsFragment::class.java.toString()) as? SettingsFragment
        }

        fun pausePreview(activity: MainActivity) {
            val cameraFragment = activity.findCameraFragment()

            if (cameraFragment != null) {

                // Resetting lastPreviewTime to 0 clears the time of the last preview along with
                // setting the pause flag.
                cameraFragment.viewModel.previewPaused = true
                cameraFragment.viewModel.lastPreviewTime = 0L

                // Sent without a node id, unlike the stop message in onPause.
                cameraFragment.viewModel.messenger.sendMessage("/pause_preview")
            }
        }

        fun resumePreview(activity: MainActivity) {
            val cameraFragment = activity.findCameraFragment()

            if (cameraFragment != null) {

                // Only the flag is cleared here; lastPreviewTime stays at the 0 set when pausing.
                cameraFragment.viewModel.previewPaused = false

                cameraFragment.viewModel.messenger.sendMessage("/resume_preview")
            }
        }
    }
}
