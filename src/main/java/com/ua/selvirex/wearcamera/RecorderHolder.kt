package com.ua.selvirex.wearcamera

import android.media.MediaRecorder
import com.ua.selvirex.wearcamera.enums.VideoQuality
import java.io.FileDescriptor

/**
 * Holds the MediaRecorder of a recording and sets it up for one of two video sources: the Camera2
 * path records from the recorder's surface, the legacy path from the unlocked Camera. The number
 * given to the constructor is the video bit rate in Mbit/s.
 */
class RecorderHolder(private val videoBitRateMbps: Int) {

    var recorder: MediaRecorder? = null

    fun initialize() {
        recorder = MediaRecorder()
    }

    /** Brings the recorder back to its initial state, creating one when there is none. */
    fun reset() {
        recorder?.reset() ?: initialize()
    }

    fun release() {
        recorder?.release()
        recorder = null
    }

    /** Camera2: the camera draws into the recorder's surface, which exists after this call. */
    fun setUpMediaRecorder(cameraId: String, quality: VideoQuality, orientation: Int, fileDescriptor: FileDescriptor) {
        AppLogger.debug("Recorder for camera $cameraId: ${quality.qualityName}")
        recorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            prepareOutput(this, quality, orientation, fileDescriptor)
        }
    }

    /** Legacy camera: the recorder has been given the unlocked Camera with setCamera. */
    fun configure(cameraId: Int, quality: VideoQuality, orientation: Int, fileDescriptor: FileDescriptor) {
        AppLogger.debug("Recorder for camera $cameraId: ${quality.qualityName}")
        recorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            prepareOutput(this, quality, orientation, fileDescriptor)
        }
    }

    private fun prepareOutput(recorder: MediaRecorder, quality: VideoQuality, orientation: Int, fileDescriptor: FileDescriptor) {
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setOutputFile(fileDescriptor)
        recorder.setVideoEncodingBitRate(videoBitRateMbps * 1_000_000)
        recorder.setVideoFrameRate(30)
        recorder.setVideoSize(quality.width, quality.height)
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // -1 means no sensor reading yet; the hint is then left out.
        if (orientation >= 0) {
            recorder.setOrientationHint(orientation)
        }
        recorder.prepare()
    }
}
