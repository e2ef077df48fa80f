/*
 * Shows one media file, named by a URI extra, either as a picture in imageView or as a video in
 * videoView, and closes with an error report when there is no file. The view model holds the
 * chosen file, its position extra and the video seek position. pauseVideo saves that seek
 * position, playVideo seeks back to it, and finishing a video resets it to 0. VideoTouchListener
 * calls both of these on each tap, and VideoPreparedListener starts the first playback.
 */
package com.ua.selvirex.wearcamera.ui.activity

import android.app.Application
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.ua.selvirex.wearcamera.DisplayHelper
import com.ua.selvirex.wearcamera.FileDetailBinding
import com.ua.selvirex.wearcamera.FileDetailViewModel
import com.ua.selvirex.wearcamera.FileErrorReporter
import com.ua.selvirex.wearcamera.FileUtils
import com.ua.selvirex.wearcamera.PreDrawImageLoader
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.loadImage

class FileDetailActivity : FragmentActivity() {

    /**
     * Fetched on first use from the activity's ViewModel store, so seekPosition stays across
     * configuration changes; onCreate sets the other fields again each time.
     */
    val model by lazy { ViewModelProviders.of(this).get(FileDetailViewModel::class.java) }
    /**
     * The first access inflates the layout and makes it the content view, so it must come after
     * super.onCreate; here that happens at setActivity.
     */
    internal val binding by lazy { DataBindingUtil.setContentView<FileDetailBinding>(this, R.layout.activity_file_detail) }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        // Missing extras give position 0.
        model.position = extras?.getInt(POSITION) ?: 0
        val fileUri = extras?.getString(FILE_URI)
        // Without a URI extra, mediaFile keeps whatever the model already holds, and a fresh model
        // then takes the error branch below.
        if (fileUri != null) {
            model.mediaFile = DocumentFile.fromSingleUri(model.getApplication<Application>(), Uri.parse(fileUri))
            // This flag picks the image branch or the video branch below.
            model.isImage = FileUtils.isImage(model.mediaFile)
        }
        binding.setActivity(this)
        binding.setModel(model)

        val file = model.mediaFile

        if (file != null) {
            if (model.isImage) {
                binding.imageView.apply {
                    visibility = View.VISIBLE

                    // With a screen size of x=1080 and y=1920, portrait passes 1080 and any other
                    // orientation passes 1920.
                    val pageWidth = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                        DisplayHelper.getScreenSize(this@FileDetailActivity).x
                    else
                        DisplayHelper.getScreenSize(this@FileDetailActivity).y

                    val uri = file.uri
                    // Load at once if the view is already measured, otherwise wait for the next pre-draw pass
                    if (width != 0 && height != 0) {
                        loadImage(uri, pageWidth)
                    } else {
                        // PreDrawImageLoader gets this view, the URI and the width, so it can load
                        // them once layout has run.
                        viewTreeObserver.addOnPreDrawListener(PreDrawImageLoader(this, uri, pageWidth))
                    }
                }
            } else {
                binding.videoView.apply {
                    visibility = View.VISIBLE
                    // VideoView is a SurfaceView, so these calls place its surface above the
                    // window instead of behind it.
                    setZOrderOnTop(true)
                    setZOrderMediaOverlay(true)
                    setVideoURI(file.uri)
                    // Resetting to 0 makes the next playVideo start from the beginning and shows
                    // the play icon again.
                    setOnCompletionListener {
                        model.seekPosition = 0
                        binding.playImageView.visibility = View.VISIBLE
                    }
                    setOnTouchListener(VideoTouchListener(this, this@FileDetailActivity, file))
                    setOnPreparedListener(VideoPreparedListener(this, this@FileDetailActivity, file))
                }
            }
        } else {
            // With no file there is nothing to show, so the error is reported and the activity
            // closes.
            FileErrorReporter.report(this)
            finish()
        }
    }

    /**
     * Pauses first and then stores the position, so the next playVideo resumes at the paused
     * frame.
     */
    internal fun pauseVideo() {
        binding.playImageView.visibility = View.VISIBLE
        binding.videoView.pause()
        model.seekPosition = binding.videoView.currentPosition
    }

    internal fun playVideo() {
        binding.playImageView.visibility = View.GONE
        binding.videoView.apply {
            // The seek position is 0 after a completed video, or the value saved by pauseVideo.
            this.seekTo(model.seekPosition)
            start()
            setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Intent extra keys read in onCreate.
     */
    companion object {
        const val POSITION = "position"
        const val FILE_URI = "file_uri"
    }
}
