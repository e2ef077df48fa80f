/*
 * Opens a file when this object is invoked with it, passing the activity its URI and whether it is
 * an image.
 */
package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.models.CustomFile
import com.ua.selvirex.wearcamera.ui.activity.MainActivity as FilesActivity

class ViewFileAction(val activity: FilesActivity) : (CustomFile) -> Unit {
    override fun invoke(file: CustomFile) = activity.openMediaFile(file.uri, file.isImage())
}
