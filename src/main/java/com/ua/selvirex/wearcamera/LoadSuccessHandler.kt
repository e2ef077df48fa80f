package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.models.CustomFile
import io.reactivex.functions.Consumer

/** Hands a loaded list to the view model's files. */
class LoadSuccessHandler(private val model: FilesViewModel) : Consumer<ArrayList<CustomFile>> {
    override fun accept(files: ArrayList<CustomFile>) {
        model.files.value = files
    }
}
