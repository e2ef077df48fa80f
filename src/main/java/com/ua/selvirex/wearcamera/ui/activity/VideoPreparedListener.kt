/*
 * Runs once the video can play: it hides the activity's image view, makes the video view's
 * background transparent and starts playback, all without changing the stored seek position.
 */
package com.ua.selvirex.wearcamera.ui.activity

import android.graphics.Color
import android.media.MediaPlayer
import android.view.View
import android.widget.VideoView
import androidx.documentfile.provider.DocumentFile

internal class VideoPreparedListener(val videoView: VideoView,
                                     val activity: FileDetailActivity,
                                     val mediaFile: DocumentFile) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        activity.binding.imageView.visibility = View.GONE
        videoView.setBackgroundColor(Color.TRANSPARENT)
        videoView.start()
    }
}
