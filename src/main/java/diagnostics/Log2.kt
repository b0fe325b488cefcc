/*
 * Writes camera error lines under one tag. reportMissing appends the name as is, so a null name
 * prints as null.
 */
package diagnostics

import android.util.Log

object Log2 {
    @JvmStatic
    fun reportMissing(message: String, name: String?) {
        Log.e("CameraX", message + name)
    }

    @JvmStatic
    fun reportUnsupported() {
        Log.e("CameraX", "Unsupported option")
    }
}
