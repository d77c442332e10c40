package com.evtelio.digifarm.handlers

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// network, keyboard, hashing and encryption helpers
class HandlerUtilities(var ctx: Context, var activity: Activity) {

    // true when the active network is connected
    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    // hides the soft keyboard from the given view, or from the focused view when none is given
    fun hideKeyboard(view: View? = null) {
        val target = view ?: activity.currentFocus ?: return
        val inputMethodManager = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(target.windowToken, 0)
    }

    // lowercase hex MD5 of the UTF-8 bytes
    fun md5(data: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(data.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * AES/CBC/PKCS5Padding with the SHA-256 of the key as a 256-bit key and a random IV. The result
     * is Base64 (no line wrapping) of the IV followed by the ciphertext.
     */
    fun aesEncrypt(data: String, key: String): String {
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), IvParameterSpec(iv))
        val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    // reverses aesEncrypt; an empty string (e.g. a missing file) decrypts to an empty string
    fun aesDecrypt(data: String, key: String): String {
        if (data.isEmpty()) {
            return ""
        }
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), IvParameterSpec(bytes, 0, 16))
        return String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
    }

    private fun secretKey(key: String): SecretKeySpec {
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(keyBytes, "AES")
    }
}
