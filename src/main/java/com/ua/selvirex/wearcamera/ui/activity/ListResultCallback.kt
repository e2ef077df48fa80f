/*
 * Pushes each new file list from the view model into both adapters. The flat adapter gets the list
 * itself and the sectioned adapter gets sections built from it, then the pull-to-refresh spinner
 * stops.
 */
package com.ua.selvirex.wearcamera.ui.activity

import androidx.lifecycle.Observer
import com.ua.selvirex.wearcamera.FilesViewModel
import com.ua.selvirex.wearcamera.models.CustomFile
import java.util.ArrayList

internal class ListResultCallback(private val activity: MainActivity) : Observer<ArrayList<CustomFile>> {

    override fun onChanged(files: ArrayList<CustomFile>) {
        val adapter = MainActivity.getAdapter(activity)
        adapter.files = files
        val sectionedAdapter = MainActivity.getSectionedAdapter(activity)
        val sections = FilesViewModel.toSections(files)
        sectionedAdapter.setItems(sections)
        activity.binding.swipeRefreshLayout.isRefreshing = false
    }
}
