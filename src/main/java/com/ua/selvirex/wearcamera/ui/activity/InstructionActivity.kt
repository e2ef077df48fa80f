/*
 * Runs a three-page onboarding pager whose last page lists connected wear devices and offers to
 * turn on Bluetooth or install the app on a device. The launch intent carries a watch-setup flag,
 * kept in the view model, that opens the pager on the last page and, on finish, skips routing to
 * any other screen. Reaching the last page, enabling Bluetooth and any capability change all go
 * through checkWearConnection or loadWearNodes. These connect the wear client if needed and push
 * the node lists into the pager adapter. The capability listener added in onCreate is removed in
 * onDestroy.
 */
package com.ua.selvirex.wearcamera.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders
import com.ua.selvirex.wearcamera.AppBaseActivity
import com.ua.selvirex.wearcamera.BluetoothEnabler
import com.ua.selvirex.wearcamera.BluetoothEnabler.BluetoothEnableListener
import com.ua.selvirex.wearcamera.DisplayHelper
import com.ua.selvirex.wearcamera.InstructionActivityBinding
import com.ua.selvirex.wearcamera.InstructionPagerAdapter
import com.ua.selvirex.wearcamera.InstructionViewModel
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.ToastUtils
import com.ua.selvirex.wearcamera.WearNodeManager.WearConnectionListener
import com.ua.selvirex.wearcamera.WearNodeManager.WearInstallListener
import com.ua.selvirex.wearcamera.WearNodeManager.WearNodesListener

class InstructionActivity : AppBaseActivity(), View.OnClickListener {
    /**
     * Fetched lazily, so the view model is obtained on first use after the activity exists and is
     * kept across configuration changes.
     */
    private val model by lazy { ViewModelProviders.of(this).get(InstructionViewModel::class.java) }
    /**
     * Lazy: the first access, in onCreate, inflates and sets the content view, so binding must not
     * be touched before that call.
     */
    val binding by lazy {
        DataBindingUtil.setContentView<InstructionActivityBinding>(this, R.layout.activity_instruction)
    }
    private lateinit var pagerAdapter: InstructionPagerAdapter
    /**
     * Order defines the pages: the last entry is the wear-device page, and the page checks compare
     * positions against this array's size.
     */
    private val layoutIds = intArrayOf(
            R.layout.instruction_page_1,
            R.layout.instruction_page_2,
            R.layout.instruction_page_3
    )

    companion object {
        private const val EXTRA_WATCH_SETUP = "watch_setup"

        fun createIntent(context: Context, isWatchSetup: Boolean): Intent {
            return Intent(context, InstructionActivity::class.java).apply {
                putExtra(EXTRA_WATCH_SETUP, isWatchSetup)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras or a missing key both give false, so a plain launch runs the full
        // onboarding flow.
        model.watchSetup = intent.extras?.getBoolean(EXTRA_WATCH_SETUP, false) ?: false
        binding.activity = this
        binding.viewModel = model
        // Must run before the jump below, because setCurrentItem needs the adapter already
        // attached.
        setupViewPager()

        // Opened for watch setup: jump straight to the last page
        if (model.watchSetup) {
            binding.viewPager.setCurrentItem(layoutIds.size - 1)
        }

        // Each capability change reloads the node lists while the activity is alive.
        model.wearNodeManager.addCapabilityListener(capabilityListener)
    }

    /**
     * Outside watch setup, marks setup complete, then opens the main screen if isSetupComplete
     * holds, or first-time setup if it does not. In watch setup it only closes; the activity
     * finishes in both cases.
     */
    fun finishOnboarding() {
        if (!model.watchSetup) {
            model.completeSetup()
            if (model.isSetupComplete) {
                startActivity(MainActivity.createIntent(this))
            } else {
                startActivity(FirstSetupActivity.createIntent(this, true))
            }
        }
        finish()
    }

    /**
     * Back does not page backwards; it ends onboarding the same way as the finish button.
     */
    override fun onBackPressed() = finishOnboarding()

    override fun onClick(v: View) {
        when (v.id) {
            R.id.turnOnBluetoothButton -> {
                // onActivityResult calls the enabler's listener only when the enable request
                // returns RESULT_OK, and the node lists are then refreshed.
                model.bluetoothEnabler.enable(this, object : BluetoothEnableListener {
                    override fun onEnabled() {
                        checkWearConnection()
                    }
                })
            }

            R.id.infoButton -> {
                ToastUtils.showToast(this, R.string.slide_3_3_text)
            }

            R.id.installAppButton -> {
                // The clicked button's tag must hold the target Node; any other tag makes this
                // cast throw.
                val node = v.tag as Node
                model.wearNodeManager.installApp(this, node, object : WearInstallListener {
                    override fun onInstallSuccess() {
                        // Install results can arrive after the user has left, so no toast is shown
                        // while the activity is finishing.
                        if (!isFinishing) {
                            ToastUtils.showToast(this@InstructionActivity, R.string.play_store_request_to_wear_success)
                        }
                    }

                    override fun onInstallFailed() {
                        if (!isFinishing) {
                            ToastUtils.showToast(this@InstructionActivity, R.string.play_store_request_to_wear_fail)
                        }
                    }
                })
            }
        }
    }

    /**
     * Loads nodes directly when the wear client is connected; otherwise connects first and loads
     * on success. A null client counts as not connected.
     */
    fun checkWearConnection() {
        val nodeManager = model.wearNodeManager
        val connected = nodeManager.googleApiClient?.isConnected == true

        if (!connected) {
            // Clear the node list until the client is connected
            pagerAdapter.updateNodes(null, null, this)
            nodeManager.connect(this, object : WearConnectionListener(false) {
                override fun onConnected() {
                    loadWearNodes()
                }

                // Failures and suspensions are ignored, so the node lists stay cleared.
                override fun onConnectionFailed(result: ConnectionResult) {}

                override fun onConnectionSuspended() {}
            })
        } else {
            loadWearNodes()
        }
    }

    /**
     * Both callbacks replace the adapter's node lists; with no nodes, nulls are passed, the same
     * as while disconnected.
     */
    fun loadWearNodes() {
        model.wearNodeManager.loadNodes(object : WearNodesListener {
            override fun onNodesLoaded(allNodes: List<Node>, capabilityNodes: List<Node>) {
                pagerAdapter.updateNodes(allNodes, capabilityNodes, this@InstructionActivity)
            }

            override fun onNoNodes() {
                pagerAdapter.updateNodes(null, null, this@InstructionActivity)
            }
        })
    }

    private fun setupViewPager() {
        val layoutInflater = LayoutInflater.from(this)
        val views = arrayListOf<View>()
        // Pages are inflated with no parent and handed to the adapter in layoutIds order.
        layoutIds.forEach { layoutId ->
            views += layoutInflater.inflate(layoutId, null)
        }

        pagerAdapter = InstructionPagerAdapter(views, model.bluetoothEnabler)
        binding.viewPager.adapter = pagerAdapter
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                // True only on the last page, position 2 for three pages. There the back arrow and
                // next button replace skip and the next arrow, and the wear connection is checked
                // on each arrival.
                if (layoutIds.size == position + 1) {
                    binding.skipButton.visibility = View.GONE
                    binding.backArrowButton.visibility = View.VISIBLE
                    binding.nextArrowButton.visibility = View.GONE
                    binding.nextButton.visibility = View.VISIBLE

                    checkWearConnection()
                } else {
                    binding.skipButton.visibility = View.VISIBLE
                    binding.backArrowButton.visibility = View.GONE
                    binding.nextArrowButton.visibility = View.VISIBLE
                    binding.nextButton.visibility = View.GONE
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val bluetoothEnabler = model.bluetoothEnabler

        // Only the Bluetooth enable request is handled, and a refusal leaves the listener unused.
        if (requestCode == BluetoothEnabler.REQUEST_ENABLE) {
            if (bluetoothEnabler.listener != null && resultCode == Activity.RESULT_OK) {
                bluetoothEnabler.listener?.onEnabled()
            }
        }
    }

    /**
     * Held in a property so the same instance is passed to both add and remove.
     */
    private val capabilityListener = CapabilityClient.OnCapabilityChangedListener {
        loadWearNodes()
    }

    override fun onDestroy() {
        model.wearNodeManager.removeCapabilityListener(capabilityListener)
        super.onDestroy()
    }
}
