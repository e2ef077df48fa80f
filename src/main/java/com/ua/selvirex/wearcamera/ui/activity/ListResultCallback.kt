package com.ua.selvirex.wearcamera.ui.activity

import com.ua.selvirex.wearcamera.FilesViewModel
import com.ua.selvirex.wearcamera.ResultObserver
import com.ua.selvirex.wearcamera.models.CustomFile
import java.util.ArrayList

/**
 * Pushes each loaded list into both adapters and ends the pull-to-refresh indicator.
 */
internal class ListResultCallback(private val activity: MainActivity) : ResultObserver {

    override fun onResult(obj: Any?) {
        @Suppress("UNCHECKED_CAST")
        val files = obj as ArrayList<CustomFile>

        val adapter = MainActivity.getAdapter(activity)
        adapter.files = files
        val sectionedAdapter = MainActivity.getSectionedAdapter(activity)
        val sections = FilesViewModel.toSections(files)
        sectionedAdapter.setItems(sections)
        activity.binding.swipeRefreshLayout.isRefreshing = false
    }
}
