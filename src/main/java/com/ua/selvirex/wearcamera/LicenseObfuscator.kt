package com.ua.selvirex.wearcamera

import android.util.Base64
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Hides stored licence answers: AES with a key derived from the salt, the package name and the device id,
 * so a value copied from another app or device, or edited by hand, does not read back.
 */
class LicenseObfuscator(salt: ByteArray, packageName: String, deviceId: String?) {
    private val encryptor: Cipher
    private val decryptor: Cipher

    init {
        val keySpec = PBEKeySpec((packageName + deviceId.orEmpty()).toCharArray(), salt, 1024, 256)
        val secret = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).encoded, "AES")
        encryptor = Cipher.getInstance(CIPHER).apply { init(Cipher.ENCRYPT_MODE, secret, IvParameterSpec(IV)) }
        decryptor = Cipher.getInstance(CIPHER).apply { init(Cipher.DECRYPT_MODE, secret, IvParameterSpec(IV)) }
    }

    /** The value, tied to its key, encrypted and in Base64. */
    fun obfuscate(original: String, key: String): String = synchronized(this) {
        Base64.encodeToString(encryptor.doFinal((HEADER + key + original).toByteArray()), Base64.NO_WRAP)
    }

    /** The value stored under key; throws GeneralSecurityException when it was not written by obfuscate for that key. */
    fun unobfuscate(obfuscated: String, key: String): String = synchronized(this) {
        val plain = try {
            String(decryptor.doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)))
        } catch (e: IllegalArgumentException) {
            throw GeneralSecurityException(e)
        }
        if (!plain.startsWith(HEADER + key)) throw GeneralSecurityException("value not stored under $key")
        plain.substring(HEADER.length + key.length)
    }

    private companion object {
        const val CIPHER = "AES/CBC/PKCS5Padding"
        const val HEADER = "com.ua.selvirex.wearcamera.LicenseObfuscator-1|"
        val IV = byteArrayOf(16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74)
    }
}
