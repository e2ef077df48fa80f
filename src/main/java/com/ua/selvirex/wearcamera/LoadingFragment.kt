/*
 * While resumed and not yet loaded, it listens for phone messages, connects through the shared
 * WearMessenger and sends /start_app. A timeout reports the phone app as missing. Each reply
 * cancels that timeout, and then either the versions are compared and the listener takes over, or
 * a first-setup or error status is shown. onPause removes the message listener and the pending
 * timeout. onResume starts again unless loading has finished.
 */
package com.ua.selvirex.wearcamera

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.ua.selvirex.wearcamera.enums.AppLoadingStatus
import java.util.Scanner

/**
 * The watch's loading step: finds the phone, asks it to start its camera service (/start_app) and
 * waits for /start_app_success <version> or /start_first_setup, showing the status meanwhile. When
 * the phone is ready, the listener brings up the camera.
 */
class LoadingFragment : Fragment(), MessageClient.OnMessageReceivedListener {

    var listener: LoadingListener? = null

    private val messenger = WearMessenger.getInstance()

    private val timeoutHandler = Handler(Looper.getMainLooper())

    private var statusTextView: TextView? = null
    private var progressBar: ProgressBar? = null

    private var status = AppLoadingStatus.PREPARING_CONNECTION

    private var loaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_loading, container, false)
        statusTextView = view.findViewById(R.id.statusTextView)
        progressBar = view.findViewById(R.id.progressBar)
        showStatus(status)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Once the phone has answered with a matching version, coming back to this screen does not
        // restart the handshake.
        if (!loaded) {
            startLoading()
        }
    }

    override fun onPause() {
        super.onPause()
        stopListening()
    }

    private fun startLoading() {
        showStatus(AppLoadingStatus.PREPARING_CONNECTION)
        val context = requireContext()
        Wearable.getMessageClient(context).addListener(this)
        messenger.connect(context) { node ->
            if (!isResumed || loaded) return@connect
            if (node == null) {
                showStatus(AppLoadingStatus.PHONE_NOT_CONNECTED)
                return@connect
            }
            // Nothing on the phone answering the start request means its app is missing.
            timeoutHandler.postDelayed({ showStatus(AppLoadingStatus.PHONE_APP_NOT_INSTALLED) }, START_TIMEOUT_MS)
            messenger.sendMessage("/start_app", object : WearMessenger.ResultCallback {
                override fun onSuccess() {}

                // The missing-app timeout is cancelled here, so UNSTABLE_CONNECTION is not
                // overwritten 15 seconds later.
                override fun onFailure(result: Int) {
                    timeoutHandler.removeCallbacksAndMessages(null)
                    showStatus(AppLoadingStatus.UNSTABLE_CONNECTION)
                }
            })
        }
    }

    private fun stopListening() {
        timeoutHandler.removeCallbacksAndMessages(null)
        context?.let { Wearable.getMessageClient(it).removeListener(this) }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        // The path holds whitespace-separated tokens: the command, and for /start_app_success also
        // the phone's version.
        val scanner = Scanner(messageEvent.path)
        when (scanner.next()) {
            "/start_app_success" -> {
                timeoutHandler.removeCallbacksAndMessages(null)
                val phoneVersion = if (scanner.hasNext()) scanner.next() else ""
                // A negative result means the phone's version is lower, so the phone app needs
                // updating. A missing version reads as "" and then as 0, which is lower than any
                // watch version with a nonzero part.
                val compared = compareVersions(phoneVersion, BuildConfig.VERSION_NAME)
                when {
                    compared < 0 -> showStatus(AppLoadingStatus.PHONE_APP_UPDATE_NEEDED)
                    compared > 0 -> showStatus(AppLoadingStatus.WATCH_APP_UPDATE_NEEDED)
                    else -> {
                        loaded = true
                        stopListening()
                        showStatus(AppLoadingStatus.PREPARING_CAMERA)
                        listener?.onSettingsLoaded()
                    }
                }
            }
            "/start_first_setup" -> {
                timeoutHandler.removeCallbacksAndMessages(null)
                showStatus(AppLoadingStatus.FIRST_SETUP_PHONE_WAITING)
            }
            "/first_setup_error" -> showStatus(AppLoadingStatus.ERROR)
        }
    }

    private fun showStatus(status: AppLoadingStatus) {
        this.status = status
        statusTextView?.let {
            // Statuses without their own text (resource id 0) fall back to the first-setup error
            // text.
            if (status.textResId != 0) it.setText(status.textResId) else it.setText(R.string.first_setup_error)
        }
        // The spinner shows only for the three waiting states and is hidden for every other
        // status.
        progressBar?.visibility =
            if (status == AppLoadingStatus.PREPARING_CONNECTION || status == AppLoadingStatus.PREPARING_CAMERA ||
                status == AppLoadingStatus.FIRST_SETUP_PHONE_WAITING) View.VISIBLE else View.GONE
    }

    /** Shows an error from the phone (its camera failed to open) in place of the status. */
    fun showError(message: String) {
        showStatus(AppLoadingStatus.ERROR)
        // This runs after showStatus, so the phone's message replaces the status text.
        statusTextView?.text = message
    }

    /** Compares dotted version names number by number. */
    private fun compareVersions(first: String, second: String): Int {
        // Parts that are not numbers count as 0, and the shorter list is padded with 0s. So "1.10"
        // against "1.9" compares 10 with 9 and is greater, and "1.2" equals "1.2.0".
        val a = first.split(".").map { it.toIntOrNull() ?: 0 }
        val b = second.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val compared = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (compared != 0) return compared
        }
        return 0
    }

    interface LoadingListener {
        fun onSettingsLoaded()
    }

    companion object {
        private const val START_TIMEOUT_MS = 15000L
    }
}
