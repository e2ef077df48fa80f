package com.ua.selvirex.wearcamera

import android.media.MediaScannerConnection
import android.net.Uri

/** The one listener handed to the media scanner for saved photos and videos; it logs each result. */
class MediaScanCallback private constructor() : MediaScannerConnection.OnScanCompletedListener {

    override fun onScanCompleted(path: String?, uri: Uri?) {
        AppLogger.debug("Scanned $path: $uri")
    }

    companion object {
        val instance = MediaScanCallback()
    }
}
