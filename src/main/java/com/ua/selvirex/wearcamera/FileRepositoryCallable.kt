package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.models.CustomFile
import java.util.concurrent.Callable

/** Lists the photos and videos of the chosen folder, newest first. */
class FileRepositoryCallable(private val fileRepository: SafFileManager) : Callable<ArrayList<CustomFile>> {
    override fun call(): ArrayList<CustomFile> =
        ArrayList(fileRepository.listFiles(fileRepository.getStorageRoot()).sortedByDescending { it.date })
}
