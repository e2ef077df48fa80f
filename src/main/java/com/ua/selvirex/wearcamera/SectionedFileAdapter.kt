/*
 * Wraps a FileAdapter and inserts header rows, so positions here differ from positions in the
 * wrapped adapter. Each header sits at its section's firstPosition plus the number of headers
 * before it. sectionAt and toFilePosition translate between the two numberings, and every
 * non-header call is forwarded with the translated position.
 */
package com.ua.selvirex.wearcamera

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the file adapter's items with a header row before each section; headers span the whole
 * width of the recycler's grid.
 */
class SectionedFileAdapter(
    context: Context,
    recyclerView: RecyclerView,
    private val adapter: FileAdapter,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** A header titled [title] before the file at [firstPosition] of the file adapter. */
    class Section(val firstPosition: Int, val title: String)

    private val inflater = LayoutInflater.from(context)
    private var sections: List<Section> = emptyList()

    init {
        /**
         * The recycler must already have a GridLayoutManager; any other layout manager makes this
         * cast throw.
         */
        val layoutManager = recyclerView.layoutManager as GridLayoutManager
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) =
                if (sectionAt(position) != null) layoutManager.spanCount else 1
        }
    }

    fun setItems(items: List<Section>) {
        // Sorting keeps each section's index equal to the number of headers before it, which both
        // position formulas rely on.
        sections = items.sortedBy { it.firstPosition }
        notifyDataSetChanged()
    }

    /** The header's own position is its first file's position plus the headers before it. */
    private fun sectionAt(position: Int) =
        sections.withIndex().firstOrNull { it.value.firstPosition + it.index == position }?.value

    /**
     * Subtracts the headers at or before this position. Example: sections starting at files 0 and
     * 3 put headers at 0 and 4; position 5 has two headers before it, so it maps to file 3.
     */
    fun toFilePosition(sectioned: Int) =
        sectioned - sections.withIndex().count { it.value.firstPosition + it.index <= sectioned }

    override fun getItemCount() = adapter.itemCount + sections.size

    override fun getItemViewType(position: Int) =
        if (sectionAt(position) != null) HEADER_TYPE else adapter.getItemViewType(toFilePosition(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == HEADER_TYPE) HeaderViewHolder(inflater.inflate(R.layout.file_section_header, parent, false))
        else adapter.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.title.text = sectionAt(position)?.title
        } else {
            adapter.onBindViewHolder(holder as FileAdapter.FileViewHolder, toFilePosition(position))
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view as TextView
    }

    companion object {
        /**
         * Must differ from every view type the file adapter returns, or file rows would be built
         * as headers.
         */
        const val HEADER_TYPE = 2
    }
}
