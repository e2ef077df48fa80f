/*
 * Robolectric tests of the licence check. One test checks the end state of the licensing screen.
 * The other checks that a stored licensed answer is tied to one device id and does not stop the
 * checker from asking the server again.
 */
package com.ua.selvirex.wearcamera

import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ua.selvirex.wearcamera.ui.activity.LicensingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.ua.selvirex.wearcamera.FirstSetupActivityTest.Companion.idle

@RunWith(RobolectricTestRunner::class)
class LicensingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun licensingScreenEndsOnNotLicensedWithRetryAndBuy() {
        // The screen starts its check on creation, and idle lets that check finish.
        val activity = Robolectric.buildActivity(LicensingActivity::class.java).setup().get()
        idle()

        assertEquals(app.getString(R.string.app_not_licensed), activity.requireViewById<TextView>(R.id.statusText).text.toString())
        // A local helper: true when the view with that id is VISIBLE.
        fun shown(id: Int) = activity.requireViewById<View>(id).visibility == View.VISIBLE
        assertTrue(shown(R.id.retryButton) && shown(R.id.buyButton))
        assertFalse(shown(R.id.okButton) || shown(R.id.cancelButton))
        assertFalse(activity.model.licensePreferences.isLicensed)
    }

    @Test
    fun storedAnswerNeitherSkipsTheServerNorMovesToAnotherDevice() {
        // A LICENSED answer is stored for this package under device id "device-a".
        val obfuscator = LicenseObfuscator(ByteArray(20), app.packageName, "device-a")
        LicenseServerPolicy(app, obfuscator).processServerResponse(LicenseServerPolicy.LICENSED)
        // A policy built for "device-b" must not accept the answer stored for "device-a".
        assertFalse(LicenseServerPolicy(app, LicenseObfuscator(ByteArray(20), app.packageName, "device-b")).allowAccess())

        val policy = LicenseServerPolicy(app, obfuscator)
        // 0 until a callback runs. -1 and -2 mark the licensed and application-error callbacks,
        // and any other value is the code passed to onLicenseError.
        var outcome = 0
        // The check runs with a policy that already holds the LICENSED answer. The expected
        // outcome shows it still goes to the server.
        LicenseAccessChecker(app, policy, LicensingActivity.BASE64_PUBLIC_KEY).checkAccess(object : LicenseAccessCallback {
            override fun onLicensed() { outcome = -1 }
            override fun onLicenseError(errorCode: Int) { outcome = errorCode }
            override fun onApplicationError(errorCode: Int) { outcome = -2 }
        })
        idle()

        // The answer in this environment is NOT_LICENSED, not the stored LICENSED.
        assertEquals(LicenseServerPolicy.NOT_LICENSED, outcome)
        // A fresh policy over the same stored data now refuses access, so the server's answer
        // replaced the stored one.
        assertFalse(LicenseServerPolicy(app, obfuscator).allowAccess())
    }
}
