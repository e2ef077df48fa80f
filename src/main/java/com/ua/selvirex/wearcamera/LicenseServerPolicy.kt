package com.ua.selvirex.wearcamera

import android.content.Context
import java.security.GeneralSecurityException

/**
 * Decides on the server's answer and keeps the last one, obfuscated, in preferences. Access is allowed
 * only while the last answer is LICENSED; an unreadable or missing value counts as RETRY.
 */
class LicenseServerPolicy(context: Context, private val obfuscator: LicenseObfuscator) {
    private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    private var lastResponse: Int = readLastResponse()

    /** Stores the answer (LICENSED, NOT_LICENSED or RETRY) the checker got from the server. */
    fun processServerResponse(response: Int) {
        lastResponse = response
        prefs.edit().putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(response.toString(), KEY_LAST_RESPONSE)).apply()
    }

    fun allowAccess(): Boolean = lastResponse == LICENSED

    private fun readLastResponse(): Int {
        val stored = prefs.getString(KEY_LAST_RESPONSE, null) ?: return RETRY
        return try {
            obfuscator.unobfuscate(stored, KEY_LAST_RESPONSE).toInt()
        } catch (e: GeneralSecurityException) {
            RETRY
        } catch (e: NumberFormatException) {
            RETRY
        }
    }

    companion object {
        const val LICENSED = 0x0100
        const val NOT_LICENSED = 0x0231
        const val RETRY = 0x0123
        private const val PREFS_FILE = "com.ua.selvirex.wearcamera.LicenseServerPolicy"
        private const val KEY_LAST_RESPONSE = "lastResponse"
    }
}
