/*
 * Shows CustomFile items in a RecyclerView, all in one layout chosen by viewType: grid cells that
 * only open the file, or list rows that also offer rename, share and delete. onCreateViewHolder
 * picks the holder class from the type that getItemViewType reports. onBindViewHolder then fills
 * that holder's binding and wires each click to the matching callback for the file at that
 * position.
 */
package com.ua.selvirex.wearcamera

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ua.selvirex.wearcamera.models.CustomFile

/**
 * Convenient adapter used to show files in one or another view type.
 */
class FileAdapter(
    var viewType: Int,
    val onItemClick: (CustomFile) -> Unit,
    val onItemEdit: (CustomFile) -> Unit,
    val onItemShare: (CustomFile) -> Unit,
    val onItemDelete: (CustomFile) -> Unit,
) : RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

    /**
     * Callers replace this list as a whole, and nothing here calls a notify method when it
     * changes.
     */
    var files: List<CustomFile> = ArrayList()

    init {
        setHasStableIds(true)
    }


    override fun getItemCount() = files.size

    /**
     * Every position reports the same type, so all holders created at one time share one layout.
     */
    override fun getItemViewType(position: Int) = viewType

    override fun onBindViewHolder(viewHolder: FileViewHolder, position: Int) {

        val file = files[position]

        when (viewHolder) {
            is GridViewHolder -> {
                viewHolder.binding.setFile(file)
                viewHolder.binding.root.setOnClickListener {
                    onItemClick(file)
                }
            }
            is ListViewHolder -> {
                viewHolder.binding.setFile(file)
                viewHolder.binding.root.setOnClickListener { onItemClick(file) }
                viewHolder.binding.renameButton.setOnClickListener { onItemEdit(file) }
                viewHolder.binding.shareButton.setOnClickListener { onItemShare(file) }
                viewHolder.binding.deleteButton.setOnClickListener { onItemDelete(file) }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder =
        when (viewType) {
            // 0 gives grid cells; any other value, such as 1 or -1, gives list rows.
            0 -> GridViewHolder(
                FileGridItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            else -> ListViewHolder(
                FileListItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }


    /**
     * The ID is the position itself, so position 3 gets ID 3; setHasStableIds(true) in init makes
     * RecyclerView use these IDs.
     */
    override fun getItemId(position: Int) = position.toLong()


    abstract class FileViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class GridViewHolder(val binding: FileGridItemBinding) :
        FileViewHolder(binding.root)

    class ListViewHolder(val binding: FileListItemBinding) :
        FileViewHolder(binding.root)




}
