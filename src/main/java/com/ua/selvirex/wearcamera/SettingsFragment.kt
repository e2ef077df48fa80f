package com.ua.selvirex.wearcamera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModel
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CameraType
import com.ua.selvirex.wearcamera.enums.FlashMode
import com.ua.selvirex.wearcamera.enums.OrientationMode
import com.ua.selvirex.wearcamera.enums.PreviewMode
import com.ua.selvirex.wearcamera.enums.SoundMode
import com.ua.selvirex.wearcamera.enums.TimeLapseMode
import com.ua.selvirex.wearcamera.enums.TimerMode
import com.ua.selvirex.wearcamera.enums.WatchVibrateMode
import com.ua.selvirex.wearcamera.models.Settings
import com.ua.selvirex.wearcamera.screens.MainActivity
import java.util.Scanner

/**
 * The phone camera's settings on the watch, one row each: a tap sends the row's /change_* command,
 * and the row shows the value in the phone's reply (before any reply, the one from the start settings).
 */
class SettingsFragment : Fragment(), MessageClient.OnMessageReceivedListener {

    /** ui.MainActivity sets it; MainActivity.java passes a lambda to setListener. */
    var listener: SettingsListener? = null

    val viewModel: MainViewModel by activityViewModels()

    /** The phone's last replies, kept for the next settings fragment of the same screen. */
    private val replies: Replies by activityViewModels()

    private val valueViews = HashMap<String, TextView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        val list = ViewCompat.requireViewById<LinearLayout>(view, R.id.settingsList)
        val settings = viewModel.settings.value
        // New start settings from the phone make the older replies stale.
        if (replies.settings !== settings) {
            replies.settings = settings
            replies.ids.clear()
        }
        for (row in ROWS) {
            val rowView = inflater.inflate(R.layout.item_watch_setting, list, false)
            ViewCompat.requireViewById<TextView>(rowView, R.id.nameTextView).setText(row.nameResId)
            val valueView = ViewCompat.requireViewById<TextView>(rowView, R.id.valueTextView)
            valueViews[row.command] = valueView
            (replies.ids[row.command] ?: settings?.let(row.initial))?.let { showValue(valueView, row, it) }
            rowView.setOnClickListener { viewModel.messenger.sendMessage(row.command) }
            list.addView(rowView)
        }
        view.findViewById<View>(R.id.closeButton)?.setOnClickListener { close() }
        Wearable.getMessageClient(requireContext()).addListener(this)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Wearable.getMessageClient(requireContext()).removeListener(this)
        valueViews.clear()
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        val scanner = Scanner(messageEvent.path)
        val path = scanner.next()
        val row = ROWS.find { "${it.command}/success" == path } ?: return
        if (!scanner.hasNextInt()) return
        val id = scanner.nextInt()
        replies.ids[row.command] = id
        valueViews[row.command]?.let { showValue(it, row, id) }
    }

    private fun showValue(valueView: TextView, row: Row, id: Int) {
        valueView.text = row.valueName(id).replace('_', ' ')
    }

    private fun close() {
        listener?.let { return it.onCloseSettings() }
        // screens.MainActivity sets no listener: its helpers resume the preview and bring the controls back.
        val activity = activity as? MainActivity ?: return
        MainActivity.resumePreview(activity)
        parentFragmentManager.beginTransaction().apply {
            MainActivity.findSettingsFragment(activity)?.let { remove(it) }
            MainActivity.findControlsFragment(activity)?.let { show(it) }
            commit()
        }
    }

    /** A setting: its command, its name, its value in the start settings and the name of a value id. */
    private class Row(
        val command: String,
        @StringRes val nameResId: Int,
        val initial: (Settings) -> Int,
        val valueName: (Int) -> String
    )

    class Replies : ViewModel() {
        var settings: Settings? = null
        val ids = HashMap<String, Int>()
    }

    interface SettingsListener {
        fun onCloseSettings()
    }

    companion object {
        private val ROWS = listOf(
            Row("/change_camera_type_camera", R.string.setting_camera_type, { it.cameraType }) { CameraType.fromId(it).name },
            Row("/change_camera_mode", R.string.setting_camera_mode, { it.cameraMode }) { CameraMode.fromId(it).name },
            // The phone keeps one flash mode for photos and one for video.
            Row("/change_flash_mode", R.string.setting_flash_mode,
                { if (it.cameraMode == CameraMode.VIDEO.id) it.videoFlashMode else it.photoFlashMode }) { FlashMode.fromValue(it).name },
            Row("/change_sound_mode", R.string.setting_sound_mode, { it.soundMode }) { SoundMode.fromId(it).name },
            Row("/change_preview_mode", R.string.setting_preview_mode, { it.previewMode }) { PreviewMode.fromId(it).name },
            Row("/change_timer_mode", R.string.setting_timer_mode, { it.timerMode }) { TimerMode.fromId(it).name },
            Row("/change_time_lapse_mode", R.string.setting_time_lapse_mode, { it.timeLapseMode }) { TimeLapseMode.fromId(it).name },
            Row("/change_orientation_mode", R.string.setting_orientation_mode, { it.orientationMode }) { OrientationMode.fromId(it).name },
            Row("/change_watch_vibrate_mode", R.string.setting_watch_vibrate_mode, { it.watchVibrateMode }) { id ->
                (WatchVibrateMode.values().find { it.id == id } ?: WatchVibrateMode.ON).name
            }
        )
    }
}
