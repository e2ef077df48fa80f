/*
 * On each finger-down over the video it toggles playback through the activity, pausing when
 * playing and resuming otherwise.
 */
package com.ua.selvirex.wearcamera.ui.activity

import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import androidx.documentfile.provider.DocumentFile

internal class VideoTouchListener(val videoView: VideoView,
                                  val activity: FileDetailActivity,
                                  val mediaFile: DocumentFile) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (videoView.isPlaying) activity.pauseVideo()
            else activity.playVideo()
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }
}
