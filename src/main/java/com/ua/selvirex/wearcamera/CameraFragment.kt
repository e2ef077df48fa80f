package com.ua.selvirex.wearcamera

import android.graphics.BitmapFactory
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
import com.ua.selvirex.wearcamera.models.Settings
import java.util.Scanner

/**
 * The phone camera on the watch: asks the phone to open its camera (/start_camera), reports the
 * start or the error to the screen, and shows the preview frames the phone sends unless paused.
 */
class CameraFragment : Fragment(), MessageClient.OnMessageReceivedListener {

    var listener: CameraListener? = null

    val viewModel: MainViewModel by activityViewModels()

    lateinit var binding: FragmentCameraBinding
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCameraBinding.inflate(inflater, container, false)
        Wearable.getMessageClient(requireContext()).addListener(this)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Wearable.getMessageClient(requireContext()).removeListener(this)
    }

    /** Shows the loading state and asks the phone to open its camera. */
    fun startCamera() {
        binding.loadingLayout.visibility = View.VISIBLE
        viewModel.messenger.sendMessage("/start_camera")
    }

    fun pause() {
        viewModel.previewPaused = true
        viewModel.lastPreviewTime = 0L
        viewModel.messenger.sendMessage("/pause_preview")
    }

    fun resume() {
        viewModel.previewPaused = false
        viewModel.messenger.sendMessage("/resume_preview")
    }

    fun startVideoRecording() {
        viewModel.messenger.sendMessage("/video_record")
    }

    fun startTimelapseRecording() {
        viewModel.messenger.sendMessage("/time_lapse")
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        when (Scanner(messageEvent.path).next()) {
            "/start_camera/success" -> {
                val settings = App.appComponent.gson().fromJson(String(messageEvent.data), Settings::class.java)
                viewModel.settings.value = settings
                // The phone sends the state as its id.
                viewModel.state.value =
                    CurrentState.values().firstOrNull { it.id == settings.currentState } ?: CurrentState.PREVIEW
                // The phone streams the preview from here on.
                viewModel.previewPaused = false
                viewModel.lastPreviewTime = 0L
                listener?.onCameraStarted()
            }
            "/start_camera/error" -> {
                binding.loadingLayout.visibility = View.GONE
                listener?.onCameraError(String(messageEvent.data))
            }
            "/show_preview" -> {
                if (viewModel.previewPaused) return
                val data = messageEvent.data
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return
                binding.previewImageView.setImageBitmap(bitmap)
                // The loading state ends with the first frame.
                if (viewModel.lastPreviewTime == 0L) {
                    binding.loadingLayout.visibility = View.GONE
                }
                viewModel.lastPreviewTime = System.currentTimeMillis()
            }
        }
    }

    interface CameraListener {
        fun onCameraStarted()
        fun onCameraError(errorMessage: String)
    }
}
