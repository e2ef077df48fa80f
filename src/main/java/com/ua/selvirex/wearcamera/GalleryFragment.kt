package com.ua.selvirex.wearcamera

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import java.util.Scanner

/**
 * Shows the phone's photos on the watch (MainActivity.java and ui.MainActivity): asks for the file
 * list, then for the bitmap of the shown photo, newest first; previous and next step through the list.
 */
class GalleryFragment : Fragment(), MessageClient.OnMessageReceivedListener {

    /** ui.MainActivity sets it; MainActivity.java passes a lambda to setListener. */
    var listener: GalleryListener? = null

    val viewModel: MainViewModel by activityViewModels()

    private var uris = emptyList<String>()
    private var index = 0

    private var photoImageView: ImageView? = null
    private var emptyTextView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_gallery, container, false)
        photoImageView = view.findViewById(R.id.photoImageView)
        emptyTextView = view.findViewById(R.id.emptyTextView)
        view.findViewById<View>(R.id.backButton)?.setOnClickListener { listener?.onBackFromGallery() }
        view.findViewById<View>(R.id.previousButton)?.setOnClickListener { showPhoto(index - 1) }
        view.findViewById<View>(R.id.nextButton)?.setOnClickListener { showPhoto(index + 1) }
        Wearable.getMessageClient(requireContext()).addListener(this)
        viewModel.messenger.sendMessage("/get_file_list")
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Wearable.getMessageClient(requireContext()).removeListener(this)
        photoImageView = null
        emptyTextView = null
    }

    private fun showPhoto(position: Int) {
        if (position !in uris.indices) return
        index = position
        viewModel.messenger.sendMessage("/get_bitmap ${uris[position]}")
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        val scanner = Scanner(messageEvent.path)
        when (scanner.next()) {
            "/get_file_list/success" -> {
                // Comma-separated URIs; an empty payload when the phone has no photos.
                uris = String(messageEvent.data).split(",").filter { it.isNotEmpty() }
                emptyTextView?.visibility = if (uris.isEmpty()) View.VISIBLE else View.GONE
                showPhoto(0)
            }
            "/get_bitmap/success" -> {
                // Only the photo asked for last is shown; a late reply for another one is dropped.
                if (!scanner.hasNext() || scanner.next() != uris.getOrNull(index)) return
                val data = messageEvent.data
                BitmapFactory.decodeByteArray(data, 0, data.size)?.let { photoImageView?.setImageBitmap(it) }
            }
        }
    }

    interface GalleryListener {
        fun onBackFromGallery()
    }
}
