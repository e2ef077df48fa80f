/*
 * Shows a full-screen license check. onCreate builds a server policy and checker, holds a wake
 * lock and starts the check. The checker reports through the inner callback, which stores the
 * result in licensePreferences, posts a status update to the handler and broadcasts a success or
 * error intent. showStatus drives the status text and four buttons. A success closes the screen
 * two seconds later, and onDestroy tears down the checker and releases the wake lock.
 */
package com.ua.selvirex.wearcamera.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import androidx.databinding.DataBindingUtil as ActivityBindingInflater
import androidx.lifecycle.ViewModelProviders as ActivityViewModelProviders
import com.ua.selvirex.wearcamera.BaseActivity
import com.ua.selvirex.wearcamera.DisplayHelper
import com.ua.selvirex.wearcamera.LicenseAccessCallback
import com.ua.selvirex.wearcamera.LicenseAccessChecker
import com.ua.selvirex.wearcamera.LicenseObfuscator
import com.ua.selvirex.wearcamera.LicenseServerPolicy
import com.ua.selvirex.wearcamera.LicensingActivityBinding
import com.ua.selvirex.wearcamera.LicensingViewModel
import com.ua.selvirex.wearcamera.R

class LicensingActivity : BaseActivity() {
    val model by lazy { ActivityViewModelProviders.of(this).get(LicensingViewModel::class.java) }
    private val binding by lazy {
        ActivityBindingInflater.setContentView(this, R.layout.activity_licensing) as LicensingActivityBinding
    }
    /**
     * Both are set in onCreate; startLicenseCheck and the callback depend on that.
     */
    private lateinit var licenseChecker: LicenseAccessChecker
    private lateinit var handler: Handler
    /**
     * One callback instance serves every check, including retries.
     */
    private val licenseCallback = LicenseCallback()

    companion object {
        val obfuscationSalt = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0)

        const val BASE64_PUBLIC_KEY =
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAomTehMXt74BJesrS5wnNet6ON0AgwQy" +
                        "0MTHlAJod30Z2e6Sl3UdnySY5dd9Ctz5vPMHHrAJ5ZyAnuWI4pNabBBLFHKRs2pxyyZdNd7GUidAF" +
                        "+hqiSkuYw9E+nVw9xz1HiPh3ZLV6qWQ5j4IYAwfyCWzmwMyWaGE0gD5/ApDAMcw47HmGL72RcLgQv" +
                        "4wPN7rP9stzEbujd2iGmPDkxPqXETdeE+CyoPHt92XOiqbYmw6+DnZvqKmVf3hrFUBwHLTs9JQd/m" +
                        "hNjdjYymULzIZOHTo+NEOJv08mPQUlNJscQ3hqFucnNNx1n2nBKGe5VlKgRv71Yzb5c6Lj7rX9xiJr" +
                        "kwIDAQAB"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.activity = this
        binding.viewModel = model
        // The wake lock taken here is released in onDestroy.
        DisplayHelper.hideSystemUi(this)
        model.wakeLockManager.acquire()

        // The policy is keyed by the salt, the package name and the device's ANDROID_ID.
        val policy = LicenseServerPolicy(this, LicenseObfuscator(
                obfuscationSalt,
                packageName,
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        ))

        licenseChecker = LicenseAccessChecker(this, policy, BASE64_PUBLIC_KEY)

        // Created on the main thread in onCreate, so posted work runs on the main looper,
        // whichever thread the callback arrives on.
        handler = Handler()
        startLicenseCheck()
    }

    /**
     * Each flag both enables and shows its button, so a hidden button is also disabled.
     */
    fun showStatus(statusText: String,
                   isCancelVisible: Boolean, isRetryVisible: Boolean, isBuyVisible: Boolean, isOkVisible: Boolean) {
        binding.statusText.text = statusText

        binding.cancelButton.isEnabled = isCancelVisible
        binding.retryButton.isEnabled = isRetryVisible
        binding.buyButton.isEnabled = isBuyVisible
        binding.okButton.isEnabled = isOkVisible

        binding.cancelButton.visibility = if (isCancelVisible) View.VISIBLE else View.GONE
        binding.retryButton.visibility = if (isRetryVisible) View.VISIBLE else View.GONE
        binding.buyButton.visibility = if (isBuyVisible) View.VISIBLE else View.GONE
        binding.okButton.visibility = if (isOkVisible) View.VISIBLE else View.GONE
    }

    fun startLicenseCheck() {
        // Only cancel is offered while checking; calling this again for a retry resets the screen.
        showStatus(getString(R.string.checking_license), true, false, false, false)
        licenseChecker.checkAccess(licenseCallback)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Any exception here is printed, not rethrown, so onDestroy completes.
        try {
            licenseChecker.onDestroy()
            model.wakeLockManager.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private inner class LicenseCallback : LicenseAccessCallback {
        override fun onLicensed() {
            // Results for a screen that is already closing are dropped, stored flag included.
            if (isFinishing) {
                return
            }

            // Stored before the posted UI work runs, not inside it.
            model.licensePreferences.isLicensed = true

            // Should allow user access.
            handler.post {
                showStatus(getString(R.string.licensing_success), false, false, false, true)
                sendBroadcast(Intent("licensing_success"))
            }
            // Both runnables go to the same handler, so the success status appears before the
            // screen closes two seconds later.
            handler.postDelayed({
                finish()
            }, 2000L)
        }

        override fun onLicenseError(errorCode: Int) {
            if (isFinishing) {
                return
            }

            model.licensePreferences.isLicensed = false

            // Retry is offered in both branches; the retry-later code also offers cancel, any
            // other code offers buy instead.
            handler.post {
                // 291 means the check should be retried later
                if (errorCode == 291) {
                    showStatus(getString(R.string.licensing_error), true, true, false, false)
                } else {
                    showStatus(getString(R.string.app_not_licensed), false, true, true, false)
                }
                sendBroadcast(Intent("licensing_error"))
            }
        }

        /**
         * Unlike a license error, this leaves the stored license flag unchanged and puts the code
         * into the message.
         */
        override fun onApplicationError(errorCode: Int) {
            if (isFinishing) {
                return
            }

            handler.post {
                showStatus(getString(R.string.application_error, errorCode.toString()), true, true, false, false)
                // Uses the same broadcast action as onLicenseError.
                sendBroadcast(Intent("licensing_error"))
            }
        }
    }
}
