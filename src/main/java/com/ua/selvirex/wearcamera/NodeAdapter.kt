/*
 * Feeds a RecyclerView one row per connected watch. updateNodes swaps in both lists and redraws
 * everything. Each bound row is filled by bindRow, which marks the watch as having the app when it
 * also appears in the capable list, and routes its install button to the one shared click
 * listener.
 */
package com.ua.selvirex.wearcamera

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.wearable.Node

/** Rows of the connected watches: name, whether the watch app is on it, and its install button (tag: the Node). */
class NodeAdapter(private val clickListener: View.OnClickListener) : RecyclerView.Adapter<NodeAdapter.NodeViewHolder>() {
    private var nodes: List<Node> = emptyList()
    /**
     * Used only for membership tests: a connected Node that is not in this list shows the
     * not-installed text.
     */
    private var appNodes: List<Node> = emptyList()

    class NodeViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun updateNodes(connected: List<Node>?, capable: List<Node>?) {
        // A null list counts as empty, so getItemCount then returns 0.
        nodes = connected.orEmpty()
        appNodes = capable.orEmpty()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = nodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        NodeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.node_item, parent, false))

    override fun onBindViewHolder(holder: NodeViewHolder, position: Int) =
        bindRow(holder.itemView, nodes[position], nodes[position] in appNodes, clickListener)

    companion object {
        /** Also fills the rows of the onboarding screen's last page. */
        fun bindRow(row: View, node: Node, hasApp: Boolean, clickListener: View.OnClickListener) {
            // Each lookup is null-safe, so a row layout lacking one of these views just skips that
            // part.
            row.findViewById<TextView>(R.id.nodeNameTextView)?.text = node.displayName
            row.findViewById<TextView>(R.id.appStateTextView)
                ?.setText(if (hasApp) R.string.watch_app_installed else R.string.watch_app_not_installed)
            row.findViewById<View>(R.id.installAppButton)?.apply {
                // The listener gets only the clicked view, so it reads the target watch back from
                // this tag.
                tag = node
                setOnClickListener(clickListener)
            }
        }
    }
}
