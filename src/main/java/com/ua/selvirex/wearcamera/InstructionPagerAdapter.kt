/*
 * Hands a fixed list of prebuilt onboarding pages to a ViewPager and refreshes the last page with
 * the known watches. The pager adds and removes the same view objects, so whatever updateNodes
 * writes into the last page stays there across swipes.
 */
package com.ua.selvirex.wearcamera

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.google.android.gms.wearable.Node

/** The onboarding pages (already inflated views); the last one lists the watches. */
class InstructionPagerAdapter(
    private val views: List<View>,
    private val bluetoothEnabler: BluetoothEnabler
) : PagerAdapter() {

    override fun getCount(): Int = views.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    /**
     * The view itself is the page key. It is added to the container and returned, and
     * isViewFromObject then matches it by identity.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        views[position].also { container.addView(it) }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)

    /** Fills the last page: Bluetooth state, the info button, and one row per watch. */
    fun updateNodes(allNodes: List<Node>?, capabilityNodes: List<Node>?, listener: View.OnClickListener) {
        // views must hold at least one page, because last() throws on an empty list.
        val page = views.last()
        page.findViewById<View>(R.id.turnOnBluetoothButton)?.apply {
            visibility = if (bluetoothEnabler.isEnabled) View.GONE else View.VISIBLE
            setOnClickListener(listener)
        }
        page.findViewById<View>(R.id.infoButton)?.setOnClickListener(listener)
        page.findViewById<View>(R.id.noNodesTextView)?.visibility =
            if (allNodes.isNullOrEmpty()) View.VISIBLE else View.GONE
        val nodesLayout = page.findViewById<ViewGroup>(R.id.nodesLayout) ?: return
        // Old rows are cleared first, so repeated calls replace the list instead of stacking
        // duplicates.
        nodesLayout.removeAllViews()
        allNodes?.forEach { node ->
            val row = LayoutInflater.from(page.context).inflate(R.layout.node_item, nodesLayout, false)
            // A null capability list counts as empty, so then no row is marked.
            NodeAdapter.bindRow(row, node, capabilityNodes.orEmpty().contains(node), listener)
            nodesLayout.addView(row)
        }
    }
}
