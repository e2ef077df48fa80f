/*
 * Deletes a file when this object is invoked with it; only the file's URI is passed to the
 * activity.
 */
package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.models.CustomFile
import com.ua.selvirex.wearcamera.ui.activity.MainActivity as FilesActivity

class DeleteFileAction(val activity: FilesActivity) : (CustomFile) -> Unit {
    override fun invoke(file: CustomFile) = activity.deleteFile(file.uri)
}
