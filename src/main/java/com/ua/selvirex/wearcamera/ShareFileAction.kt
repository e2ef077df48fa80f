/*
 * Shares a file when this object is invoked with it, passing the activity its URI and whether it
 * is an image.
 */
package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.models.CustomFile
import com.ua.selvirex.wearcamera.ui.activity.MainActivity as FilesActivity

class ShareFileAction(val activity: FilesActivity) : (CustomFile) -> Unit {
    override fun invoke(file: CustomFile) = activity.shareFile(file.uri, file.isImage())
}
