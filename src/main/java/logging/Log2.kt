/*
 * Writes debug lines under the LiveData tag.
 */
package logging

import android.util.Log

object Log2 {
    @JvmStatic
    fun debug(message: String) {
        Log.d("LiveData", message)
    }
}
