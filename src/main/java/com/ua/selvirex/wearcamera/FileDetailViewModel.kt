package com.ua.selvirex.wearcamera

import android.app.Application
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel

class FileDetailViewModel(application: Application) : AndroidViewModel(application) {
    var position = 0

    /** A document that does not exist (any more) is kept as null: it can't be opened. */
    var mediaFile: DocumentFile? = null
        set(value) {
            field = value?.takeIf { it.exists() }
        }
    var isImage = false

    /** Where a paused video resumes. */
    var seekPosition = 0
}
