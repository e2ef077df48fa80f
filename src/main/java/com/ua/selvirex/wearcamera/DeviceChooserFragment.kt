package com.ua.selvirex.wearcamera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

/** Picks the paired phone, or opens the gallery (MainActivity.java and ui.MainActivity). */
class DeviceChooserFragment : Fragment() {

    /** ui.MainActivity's listener. */
    var listener: DeviceChooserListener? = null

    /** MainActivity.java's callback (set through setCallback). */
    private var callback: Callback? = null

    val viewModel: MainViewModel by activityViewModels()

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_device_chooser, container, false)
        // The phone the link is connected to; choosing it goes back to its camera.
        view.findViewById<Button>(R.id.phoneButton)?.apply {
            viewModel.messenger.connectedNode?.let { text = it.displayName }
            setOnClickListener { listener?.onBackToCamera() ?: callback?.onDeviceSelected() }
        }
        view.findViewById<View>(R.id.galleryButton)?.setOnClickListener {
            listener?.onGalleryClick() ?: callback?.onGalleryClick()
        }
        return view
    }

    interface Callback {
        fun onDeviceSelected()
        fun onGalleryClick()
    }

    interface DeviceChooserListener {
        fun onBackToCamera()
        fun onGalleryClick()
    }
}
