/*
 * Backs a key-value store on shared preferences. A file source owns the preferences file and a
 * caller-set prompt flag, key holders derive related names, write results adapt callbacks to a
 * reply channel, and a biometric callback stores the encrypted app key. Failures are logged, and
 * when resetOnError is set the failing key is removed so the caller may retry.
 */
package secure

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import channel.ResultChannel
import java.nio.charset.Charset
import java.util.Objects
import javax.crypto.Cipher
import service.ServiceHolder
import tasks.ChainHolder

interface ResultCallback {
    fun onSuccess(o: Any?)

    fun onError(e: Exception)
}

// The secure store's preferences file and its options.
class FileSource(@JvmField val context: Context, @JvmField val options: Options) {
    /**
     * resetOnError decides whether handleFailure removes the failing key.
     */
    class Options(@JvmField val resetOnError: Boolean)

    /**
     * Opens one private preferences file under a fixed name, so every FileSource on the same
     * context reads the same entries.
     */
    @JvmField
    val preferences: SharedPreferences = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)

    // Stands in for the device's biometric prompt: the caller sets whether it succeeds.
    @JvmField
    var promptSucceeds = false

    fun authenticate(cipher: Cipher, callback: BiometricCallback) {
        // On success the same cipher is handed back; on failure a fixed exception is passed.
        if (promptSucceeds) callback.onSuccess(cipher) else callback.onError(Exception("Authentication failed"))
    }

    fun deleteAll(call: ServiceHolder, callback: ResultCallback) {
        // apply writes in the background, and the callback reports success without waiting for the
        // write.
        preferences.edit().clear().apply()
        callback.onSuccess(null)
    }

    companion object {
        @JvmField
        val CHARSET: Charset = Charsets.UTF_8

        // With resetOnError the failing key is dropped and one retry allowed.
        @JvmStatic
        fun handleFailure(store: FileSource, op: String, key: String?, e: Exception): Boolean {
            Log.e("FlutterSecureStorage", "Failed to $op $key", e)
            if (!store.options.resetOnError) return false
            // Only the failing key is removed; all other entries stay.
            store.preferences.edit().remove(key).apply()
            // true tells the caller that it may try the operation again.
            return true
        }
    }
}

// A key's name, whether it is flagged for relocation, and where its preferences are kept.
class KeyHolder(private val name: String, private val flagged: Boolean) {
    fun getName(): String = name

    fun isFlagged(): Boolean = flagged

    /**
     * Keeps the flag and replaces only the name.
     */
    fun withName(name: String): KeyHolder = KeyHolder(name, flagged)

    /**
     * The fallback is never flagged. For example, "k" flagged gives "k_fallback" unflagged.
     */
    fun fallback(): KeyHolder = KeyHolder(name + "_fallback", false)

    /**
     * For example, name "k" gives "k_preferences", the file BiometricCallback writes into.
     */
    fun preferencesName(): String = name + "_preferences"
}

class WriteResult(@JvmField val reply: ResultChannel) : ResultCallback {
    fun success(value: Any?) = reply.success(value)

    /**
     * Error replies carry a fixed code, the exception's message, which may be null, and its string
     * form.
     */
    fun error(e: Exception) = reply.error("Exception encountered", e.message, e.toString())

    override fun onSuccess(o: Any?) = success(o)

    override fun onError(e: Exception) = error(e)
}

object Sanitizer {
    @JvmStatic
    fun verify(value: Any?) {
        // Throws NullPointerException for null; any other value passes.
        Objects.requireNonNull(value)
    }
}

// Stores the app key encrypted with the authenticated cipher for the original key holder.
class BiometricCallback(
    @JvmField val holder: ChainHolder,
    @JvmField val key: KeyHolder,
    @JvmField val cipher: Cipher,
    @JvmField val appKey: ByteArray,
    @JvmField val chain: ChainHolder
) : ResultCallback {
    override fun onSuccess(o: Any?) {
        try {
            // The authenticated cipher arrives as o. A non-Cipher fails the cast and is reported
            // through chain.onError, like any failure while encrypting or storing. holder's
            // quaternary slot must hold the FileSource whose context opens the key's preferences.
            val encrypted = (o as Cipher).doFinal(appKey)
            (holder.quaternary as FileSource).context.getSharedPreferences(key.preferencesName(), 0).edit()
                .putString(APP_KEY, Base64.encodeToString(encrypted, 0)).apply()
        } catch (e: Exception) {
            // Returning here skips the success report, so the chain hears exactly one outcome.
            chain.onError(e)
            return
        }
        chain.onSuccess(null)
    }

    override fun onError(e: Exception) {
        chain.onError(e)
    }

    companion object {
        /**
         * Used as the preference entry name under which the Base64 text of the encrypted key is
         * stored.
         */
        const val APP_KEY = "BVGhinzTuxvS8tUBjn2M8GDVmtnQcMTBoE5CzLEWgkL2bQDduRWITXxENBDrG"
    }
}
