/*
 * Feeds a tutorial pager whose items are layout resource ids, each serving as both view type and
 * stable id. Pages 1 and 2 are static. Page 3 shows Bluetooth state, whether a watch is connected,
 * and a nested list of nodes. updateNodes pushes new nodes into the nested adapter, then asks for
 * page 3 to be rebound.
 */
package com.ua.selvirex.wearcamera

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.wearable.Node

class TutorialAdapter(
    val items: List<Int>,
    private val bluetoothManager: BluetoothManager,
    private val clickListener: View.OnClickListener,
    private val refreshListener: SwipeRefreshLayout.OnRefreshListener,
) :

    RecyclerView.Adapter<TutorialAdapter.TutorialViewHolder>() {
    /**
     * One nested adapter serves the whole pager and is attached to page 3's device list the first
     * time that page is bound.
     */
    private var nodeAdapter = NodeAdapter(clickListener)

    init {
        // Stable ids are the layout ids themselves, so each layout may appear in items only once.
        setHasStableIds(true)
    }

    /**
     * Both hooks default to doing nothing, which keeps pages 1 and 2 static whichever bind path
     * runs.
     */
    abstract inner class TutorialViewHolder(
        view: View,
    ) : RecyclerView.ViewHolder(view) {
        open fun bind() {
        }

        open fun updatePayload(payload: Boolean) {
        }
    }

    inner class Page1ViewHolder(binding: Page1Binding) : TutorialViewHolder(binding.root)
    inner class Page2ViewHolder(binding: Page2Binding) : TutorialViewHolder(binding.root)
    inner class Page3ViewHolder(val binding: Page3Binding) : TutorialViewHolder(binding.root) {
        override fun bind() {
            binding.btEnabled = bluetoothManager.isBTEnabled()
            // Counts as connected as soon as the nested adapter holds at least one node.
            binding.watchConnected = nodeAdapter.itemCount > 0
            binding.showNoDevicesFound = false
            // The adapter check makes the listener and adapter wiring happen once per view; later
            // binds only refresh the three flags.
            if (binding.devices.adapter == null) {
                binding.bluetooth.setOnClickListener(clickListener)
                binding.instalCompanionText.setOnClickListener(clickListener)
                binding.instalCompanion.setOnClickListener(clickListener)
                binding.btnRefresh.setOnClickListener(clickListener)
                binding.devices.adapter = nodeAdapter
            }
        }

        /**
         * Here the payload alone decides whether the no-devices message shows, while a full bind
         * always clears it.
         */
        override fun updatePayload(payload: Boolean) {
            binding.btEnabled = bluetoothManager.isBTEnabled()
            binding.watchConnected = nodeAdapter.itemCount > 0
            binding.showNoDevicesFound = payload
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        return items[position].toLong()
    }

    /**
     * The view type is the layout id, which lets onCreateViewHolder choose a holder by matching
     * R.layout values.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position]
    }

    override fun onBindViewHolder(holder: TutorialViewHolder, position: Int) {
        if (holder is Page3ViewHolder) {
            holder.bind()
        }
    }

    override fun onBindViewHolder(
        holder: TutorialViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        if (payloads.isNotEmpty()) {
            // Only the first payload is read and it must be a Boolean; page 1 and 2 holders ignore
            // it.
            holder.updatePayload(payloads[0] as Boolean)
        } else {
            if (holder is Page3ViewHolder) {
                holder.bind()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            R.layout.tutorial_page_1 -> Page1ViewHolder(
                Page1Binding.inflate(inflater, parent, false)
            )
            R.layout.tutorial_page_2 -> Page2ViewHolder(
                Page2Binding.inflate(inflater, parent, false)
            )
            R.layout.tutorial_page_3 -> Page3ViewHolder(
                Page3Binding.inflate(inflater, parent, false)
            )
            else -> Page1ViewHolder(Page1Binding.inflate(inflater, parent, false))
        }
    }

    /**
     * The nested list must be updated before the notify call so that the rebind sees the new node
     * count.
     */
    fun updateNodes(nodes: List<Node>?, capable: List<Node>?) {
        nodeAdapter.updateNodes(nodes, capable)
        val positionStart = items.indexOf(R.layout.tutorial_page_3)
        // A null payload leaves the payload list empty, so page 3 gets a full bind, which resets
        // showNoDevicesFound to false.
        notifyItemRangeChanged(positionStart, 1, null)
    }
}
