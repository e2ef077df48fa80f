package com.ua.selvirex.wearcamera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.ua.selvirex.wearcamera.enums.CurrentState
import com.ua.selvirex.wearcamera.screens.MainActivity
import java.util.Scanner

/**
 * The capture controls of the three watch screens:
 * photo, video, time-lapse and stop go to the phone, the preview can be paused and resumed, and the
 * settings and device buttons open the screen's overlays. The phone's replies set the capture state.
 */
class ButtonsFragment : Fragment(), MessageClient.OnMessageReceivedListener {

    /** ui.MainActivity's listener. */
    var listener: ButtonsListener? = null

    /** MainActivity.java's callback (set through setCallback). */
    private var callback: Callback? = null

    /** The watch view model shared with the screen; `state` is the phone's capture state. */
    val viewModel: MainViewModel by activityViewModels()

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun isRecordingVideo(): Boolean = viewModel.state.value == CurrentState.VIDEO_RECORDING

    fun isRecordingTimelapse(): Boolean = viewModel.state.value == CurrentState.TIME_LAPSE_RUNNING

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_buttons, container, false)
        val messenger = viewModel.messenger
        view.findViewById<View>(R.id.takePhotoButton)?.setOnClickListener { messenger.sendMessage("/take_photo") }
        // MainActivity.java starts video and time-lapse through its CameraFragment; the others send them here.
        view.findViewById<View>(R.id.videoButton)?.setOnClickListener {
            callback?.onVideoClick() ?: messenger.sendMessage("/video_record")
        }
        view.findViewById<View>(R.id.timeLapseButton)?.setOnClickListener {
            callback?.onTimelapseClick() ?: messenger.sendMessage("/time_lapse")
        }
        view.findViewById<View>(R.id.stopButton)?.setOnClickListener { messenger.sendMessage("/current_state_action/stop") }
        view.findViewById<View>(R.id.pausePreviewButton)?.setOnClickListener {
            messenger.sendMessage("/pause_preview")
            listener?.onPreviewPaused()
        }
        view.findViewById<View>(R.id.resumePreviewButton)?.setOnClickListener {
            messenger.sendMessage("/resume_preview")
            listener?.onPreviewResumed()
        }
        view.findViewById<View>(R.id.settingsButton)?.setOnClickListener { openSettings() }
        view.findViewById<View>(R.id.deviceButton)?.apply {
            // screens.MainActivity has no device chooser.
            visibility = if (listener != null || callback != null) View.VISIBLE else View.GONE
            setOnClickListener { listener?.onDeviceClick() ?: callback?.onDeviceClick() }
        }
        Wearable.getMessageClient(requireContext()).addListener(this)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Wearable.getMessageClient(requireContext()).removeListener(this)
    }

    private fun openSettings() {
        listener?.let { return it.onSettingsClick() }
        callback?.let { return it.onSettingsClick() }
        // screens.MainActivity sets no listener: the settings open over the hidden controls with its helpers.
        val activity = activity as? MainActivity ?: return
        MainActivity.pausePreview(activity)
        parentFragmentManager.beginTransaction()
            .hide(this)
            .add(R.id.settingsLayout, SettingsFragment(), SettingsFragment::class.java.toString())
            .commit()
    }

    /** The capture state follows the phone's replies. */
    override fun onMessageReceived(messageEvent: MessageEvent) {
        viewModel.state.value = when (Scanner(messageEvent.path).next()) {
            "/take_photo/start" -> CurrentState.PHOTO_TAKING
            "/video_record/start" -> CurrentState.VIDEO_RECORDING
            "/time_lapse/success" -> CurrentState.TIME_LAPSE_RUNNING
            "/take_photo/success", "/current_state_action/stop_success" -> CurrentState.PREVIEW
            else -> return
        }
    }

    interface Callback {
        fun onSettingsClick()
        fun onDeviceClick()
        fun onVideoClick()
        fun onTimelapseClick()
    }

    interface ButtonsListener {
        fun onSettingsClick()
        fun onDeviceClick()
        fun onPreviewPaused()
        fun onPreviewResumed()
    }
}
