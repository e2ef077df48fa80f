package com.ua.selvirex.wearcamera

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile

/** Facts about picked folders and files. */
object FileUtils {

    /** The standard folder (DCIM, Pictures, ...) a tree URI lies in, or null when it lies in none. */
    fun getDirectoryName(uri: Uri): String? {
        val path = DocumentsContract.getTreeDocumentId(uri).substringAfter(':', "").trimStart('/')
        val first = path.substringBefore('/')
        return if (SafFileManager.standardFolders.contains(first)) first else null
    }

    /** The file-system path of the storage volume a tree URI lies on, or null when no volume matches. */
    fun getVolumePath(uri: Uri, context: Context): String? {
        val volumeId = DocumentsContract.getTreeDocumentId(uri).substringBefore(':')
        val manager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val volume = manager.storageVolumes.firstOrNull {
            (it.isPrimary && volumeId == "primary") || it.uuid == volumeId
        } ?: return null
        return volumePath(volume)
    }

    fun isImage(file: DocumentFile?): Boolean = file?.type?.startsWith("image/") == true

    private fun volumePath(volume: StorageVolume): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            volume.directory?.path
        } else {
            try {
                StorageVolume::class.java.getMethod("getPath").invoke(volume) as String?
            } catch (e: ReflectiveOperationException) {
                null
            }
        }
}
