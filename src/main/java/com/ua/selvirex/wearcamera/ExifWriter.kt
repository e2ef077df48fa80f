package com.ua.selvirex.wearcamera

import androidx.exifinterface.media.ExifInterface
import java.io.FileDescriptor

/**
 * Writes EXIF tags into a saved JPEG, either through an open file descriptor of the document or
 * through a file path; save() writes the tags set so far.
 */
class ExifWriter : ExifInterface {

    constructor(fileDescriptor: FileDescriptor) : super(fileDescriptor)

    constructor(path: String) : super(path)

    fun save() = saveAttributes()
}
