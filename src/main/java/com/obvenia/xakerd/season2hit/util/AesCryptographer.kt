/*
 * Encrypts and decrypts with one AES key, which each instance loads from a resource when it is
 * constructed. encrypt makes a fresh random IV on each call and puts it in front of the cipher
 * text. Both decrypt overloads take that IV off again, one from a Base64 string and one from a raw
 * stream.
 */
package com.obvenia.xakerd.season2hit.util

import android.util.Base64
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC with the app's key (resource aes.properties). A message is the 16-byte IV followed by the
 * cipher text; strings carry it in Base64.
 */
class AesCryptographer {
    /**
     * The key is read once, at construction, so a missing resource or key property fails when the
     * object is created, not on first use.
     */
    private val key = SecretKeySpec(readKey(), "AES")

    fun encrypt(text: String): String? {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
    }

    fun decrypt(text: String): String {
        val data = Base64.decode(text, Base64.DEFAULT)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data, 0, 16))
        return String(cipher.doFinal(data, 16, data.size - 16), Charsets.UTF_8)
    }

    fun decrypt(input: InputStream, output: OutputStream) {
        // readFully throws EOFException if fewer than 16 bytes arrive. The rest of input is
        // decrypted while it is copied, and neither stream is closed here.
        val iv = ByteArray(16).also { DataInputStream(input).readFully(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        CipherInputStream(input, cipher).copyTo(output)
    }

    private fun readKey(): ByteArray {
        val props = Properties()
        AesCryptographer::class.java.getResourceAsStream("/aes.properties")!!.use { props.load(it) }
        // Two hex digits make one byte, so "0a1f" gives bytes 10 and 31. The digit count must give
        // 16, 24 or 32 bytes, or cipher.init throws.
        return props.getProperty("key").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    companion object {
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    }
}
