/*
 * Runs one licence check per checkAccess call. A fresh random nonce is sent with the package name,
 * and a ResultListener made for that request maps the service's response code to a policy value.
 * It stores that value through the policy and reports the result of allowAccess to the callback.
 * The three error codes become RETRY. Any other unlisted code goes straight to onApplicationError
 * and leaves the policy's stored answer unchanged. After onDestroy, answers are ignored.
 */
package com.ua.selvirex.wearcamera

import android.content.Context
import android.util.Base64
import com.android.vending.licensing.LicensingService
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Asks the store's licensing service whether this app is licensed, hands the answer to the policy and
 * then tells the callback. A LICENSED answer counts only when it is signed with the app's public key and
 * carries this request's nonce and package; anything else is refused.
 */
class LicenseAccessChecker(
    private val context: Context,
    private val policy: LicenseServerPolicy,
    private val encodedPublicKey: String
) {
    private val random = SecureRandom()
    private var destroyed = false

    fun checkAccess(callback: LicenseAccessCallback) {
        // Each request keeps its own nonce in its ResultListener, so signed data made for a
        // different request fails the nonce comparison in isGenuine.
        val nonce = random.nextLong()
        LicensingService.checkLicense(context, nonce, context.packageName, ResultListener(nonce, callback))
    }

    /** Answers that arrive after this are dropped. */
    fun onDestroy() {
        destroyed = true
    }

    private inner class ResultListener(
        private val nonce: Long,
        private val callback: LicenseAccessCallback
    ) : LicensingService.ResultListener {
        override fun verifyLicense(responseCode: Int, signedData: String?, signature: String?) {
            // destroyed is set by onDestroy. After that the callback is not called and the policy
            // is not updated.
            if (destroyed) return
            when (responseCode) {
                SERVER_LICENSED, SERVER_LICENSED_OLD_KEY -> handleResponse(
                    if (isGenuine(signedData, signature)) LicenseServerPolicy.LICENSED
                    else LicenseServerPolicy.NOT_LICENSED
                )
                LicensingService.NOT_LICENSED -> handleResponse(LicenseServerPolicy.NOT_LICENSED)
                // These failures become RETRY, and allowAccess grants access only for LICENSED.
                ERROR_SERVER_FAILURE, ERROR_OVER_QUOTA, ERROR_CONTACTING_SERVER -> handleResponse(LicenseServerPolicy.RETRY)
                else -> callback.onApplicationError(responseCode)
            }
        }

        private fun handleResponse(response: Int) {
            policy.processServerResponse(response)
            if (policy.allowAccess()) callback.onLicensed() else callback.onLicenseError(response)
        }

        /**
         * It returns false, which the caller stores as NOT_LICENSED, when data or signature is
         * missing, the signature fails, there are fewer than three '|' fields, or anything throws
         * (bad Base64, bad key). For example, with nonce 42 the data must read like "x|42|<package
         * name>|…".
         */
        private fun isGenuine(signedData: String?, signature: String?): Boolean {
            if (signedData == null || signature == null) return false
            return try {
                val publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT)))
                val verifier = Signature.getInstance("SHA1withRSA")
                verifier.initVerify(publicKey)
                verifier.update(signedData.toByteArray())
                val fields = signedData.split('|')
                verifier.verify(Base64.decode(signature, Base64.DEFAULT)) &&
                        fields.size > 2 && fields[1] == nonce.toString() && fields[2] == context.packageName
            } catch (e: Exception) {
                false
            }
        }
    }

    private companion object {
        // Response codes of the licensing server
        const val SERVER_LICENSED = 0x0
        const val SERVER_LICENSED_OLD_KEY = 0x2
        const val ERROR_SERVER_FAILURE = 0x4
        const val ERROR_OVER_QUOTA = 0x5
        const val ERROR_CONTACTING_SERVER = 0x101
    }
}
