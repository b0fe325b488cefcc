/*
 * Receives a loaded typeface.
 */
package font

import android.graphics.Typeface

interface Callback {
    fun onTypefaceRetrieved(typeface: Typeface)
}
