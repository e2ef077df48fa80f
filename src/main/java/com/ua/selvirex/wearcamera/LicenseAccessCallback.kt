package com.ua.selvirex.wearcamera

/** Hears the outcome of LicenseAccessChecker.checkAccess. */
interface LicenseAccessCallback {
    /** The licence is confirmed. */
    fun onLicensed()

    /** No licence; errorCode is the policy's code (LicenseServerPolicy.RETRY when the check should be retried). */
    fun onLicenseError(errorCode: Int)

    /** The check itself could not be made (for example the server named a wrong package); errorCode says why. */
    fun onApplicationError(errorCode: Int)
}
