package com.ua.selvirex.wearcamera

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.ua.selvirex.wearcamera.models.CustomFile

/** Checks that decide whether the phone is set up. */
object AppSetupUtils {

    /** True when uri is a folder tree the app may read and write. */
    fun isStorageReady(context: Context, uri: Uri?): Boolean {
        if (uri == null) return false
        val folder = DocumentFile.fromTreeUri(context, uri) ?: return false
        return folder.canRead() && folder.canWrite()
    }

    fun isVideo(file: CustomFile): Boolean = !file.isImage()
}
