// Stands for the secure storage plug-in's ciphers: AES encryption on keys made and kept here, one per key name.
package com.it_nomads.fluttersecurestorage.ciphers

import android.content.Context
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import secure.KeyHolder

/**
 * The plug-in's StorageCipher is an interface that also decrypts; this stub only encrypts, under
 * its own key.
 */
class StorageCipher(@JvmField val key: SecretKey = newKey()) {
    // The IV is written before the encrypted bytes.
    fun encrypt(input: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.iv + cipher.doFinal(input)
    }
}

class a_2(@JvmField val key: SecretKey) {
    // No IV: the stored bytes are all that a decrypting cipher on the same key needs.
    fun t(context: Context): Cipher {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher
    }

    companion object {
        private val keys = HashMap<String, SecretKey>()

        @JvmStatic
        fun e(context: Context, holder: KeyHolder): a_2 =
            synchronized(keys) { a_2(keys.getOrPut(holder.getName()) { newKey() }) }
    }
}

private fun newKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
