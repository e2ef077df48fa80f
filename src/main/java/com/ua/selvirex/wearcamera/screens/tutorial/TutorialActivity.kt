/*
 * Runs a three-page tutorial pager whose last page lists the wearable nodes found by the wear
 * manager. The pager's page-change callback shows or hides the back arrow, next arrow and next
 * button. onClick handles button clicks by view id, including buttons on the pager pages. Node
 * lists are refreshed on create, on swipe-to-refresh, on capability changes and after button
 * clicks: refreshNodes redraws the nodes page, then fetchConnectedNodes hands the result to the
 * adapter. Back ends the tutorial, opening the files screen only outside watch setup.
 */
package com.ua.selvirex.wearcamera.screens.tutorial

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import com.google.android.material.tabs.TabLayoutMediator
import com.ua.selvirex.wearcamera.ActivityTutorialBinding
import com.ua.selvirex.wearcamera.BaseActivity
import com.ua.selvirex.wearcamera.BluetoothManager
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.TutorialAdapter
import com.ua.selvirex.wearcamera.WearBaseViewModel
import com.ua.selvirex.wearcamera.WearManager
import com.ua.selvirex.wearcamera.ui.activity.MainActivity as FilesActivity
import com.ua.selvirex.wearcamera.showToast

class TutorialActivity : BaseActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private val viewModel by viewModels<WearBaseViewModel>()

    /**
     * The layout is inflated and set as content on first access, which happens in onCreate, so
     * reading binding earlier would set the content view early.
     */
    private val binding by lazy {
        DataBindingUtil.setContentView<ActivityTutorialBinding>(this, R.layout.activity_tutorial)
    }

    private lateinit var pagerAdapter: TutorialAdapter

    private val pageLayouts = listOf(
        R.layout.tutorial_page_1,
        R.layout.tutorial_page_2,
        R.layout.tutorial_page_3
    )

    /**
     * Refreshes with no delay on any capability change; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private val capabilityListener = CapabilityClient.OnCapabilityChangedListener { refreshNodes(0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extras bundle or key both yield false.
        viewModel.watchSetup = intent.extras?.getBoolean("watch_setup", false) ?: false

        binding.lifecycleOwner = this
        binding.viewModel = viewModel

        // The adapter must exist before the first refreshNodes call, because refreshNodes looks up
        // the nodes page in its items.
        pagerAdapter = TutorialAdapter(pageLayouts, viewModel.bluetoothManager, this, this)
        binding.viewPager.adapter = pagerAdapter
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { _, _ -> }.attach()

        binding.viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // With three layouts, index 0 is the first page, index 2 the last, and index 1
                // falls to the middle branch.
                if (position == INITIAL_PAGE_INDEX) {
                    binding.backArrowButton.visibility = View.GONE
                    binding.nextArrowButton.visibility = View.VISIBLE
                    binding.nextButton.visibility = View.GONE
                } else if (position == pageLayouts.size - 1) {
                    binding.backArrowButton.visibility = View.VISIBLE
                    binding.nextArrowButton.visibility = View.GONE
                    binding.nextButton.visibility = View.VISIBLE
                } else {
                    binding.backArrowButton.visibility = View.VISIBLE
                    binding.nextArrowButton.visibility = View.VISIBLE
                    binding.nextButton.visibility = View.GONE
                }
            }
        })

        if (viewModel.watchSetup) {
            // In watch setup the pager jumps straight to the last page, index 2 here.
            binding.viewPager.setCurrentItem(pageLayouts.size - 1, true)
        }

        // Registered before the first refresh so capability changes during the initial fetch also
        // trigger a refresh.
        viewModel.wearManager.registerCapabilityListener(capabilityListener)

        refreshNodes(0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.bluetoothManager.onActivityResult(requestCode, resultCode)
    }

    override fun onRefresh() {
        refreshNodes(0)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.turnOnBluetoothButton -> {
                viewModel.bluetoothManager.enable(this, object : BluetoothManager.Listener {
                    override fun onEnabled() {
                        // After Bluetooth is enabled, the node fetch runs 5000 ms later.
                        refreshNodes(5000)
                    }

                    override fun onCanceled() {

                    }
                })
            }
            R.id.refreshNodesButton -> {
                refreshNodes(1000)
            }
            R.id.installAppButton -> {
                // The view's tag must hold a Node, otherwise this cast throws.
                val node = v.tag as Node
                viewModel.wearManager.startRemoteApp(
                    this,
                    node.id,
                    object : WearManager.ResultListener {
                        override fun onSuccess() {
                            showToast(R.string.play_store_request_to_wear_success)
                        }

                        override fun onFailure() {
                            showToast(R.string.play_store_request_to_wear_fail)
                        }
                    })
            }
            R.id.paidTwiceButton -> {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://app.example/paid_twice.html")
                )
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            R.id.infoButton -> {
                showToast(R.string.slide_3_3_text)
            }
        }
    }

    override fun onDestroy() {
        viewModel.wearManager.unregisterCapabilityListener(capabilityListener)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back always ends the tutorial instead of moving to the previous page.
        finishTutorial()
    }

    private fun refreshNodes(ms: Long) {
        // Redraw the nodes page before the nodes are fetched again
        val nodesPageIndex = pagerAdapter.items.indexOf(R.layout.tutorial_page_3)
        // Passing true as payload asks for a partial rebind of that page rather than a full one.
        pagerAdapter.notifyItemChanged(nodesPageIndex, true)
        if (ms > 0) {
            // The Handler uses the calling thread's looper, here the main thread, so the delayed
            // fetch also runs there.
            Handler().postDelayed({ fetchConnectedNodes() }, ms)
        } else {
            fetchConnectedNodes()
        }
    }

    private fun fetchConnectedNodes() {
        val listener = object : WearManager.NodesListener {
            override fun onSuccess(connectedNodes: List<Node>, topologyNodes: List<Node>) {
                pagerAdapter.updateNodes(connectedNodes, topologyNodes)
                // True if any connected node also appears in the topology list, e.g. connected [A]
                // and topology [A, B] gives true; matching uses Node equality.
                val isAnyConnected = connectedNodes.any(topologyNodes::contains)
                if (isAnyConnected) {
                    // The label is only changed on a match; otherwise the button keeps its current
                    // text.
                    binding.nextButton.setText(R.string.next)
                }
            }

            override fun onFailure() {
                // On failure, nulls are passed for both lists in place of node lists.
                pagerAdapter.updateNodes(null, null)
            }
        }
        viewModel.wearManager.findNodes(listener)
    }

    private fun finishTutorial() {
        // The first-run flag is cleared and the files screen opened only outside watch setup; the
        // flags clear the existing task so the files screen starts a fresh one.
        if (!viewModel.watchSetup) {
            viewModel.preferenceManager.isFirstRun = false
            val intent = Intent(this, FilesActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            startActivity(intent)
        }
        finish()
    }

    companion object {
        private const val INITIAL_PAGE_INDEX = 0
    }
}
