/*
 * An image reader listener that drops every frame it is told about.
 */
package async

import android.media.ImageReader
import tasks.ChainHolder

// Drains each image that reaches one of its chain holder's outputs.
class CallbackAdapter(@JvmField val holder: ChainHolder) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        // acquireNextImage can return null; the close is then skipped.
        reader.acquireNextImage()?.close()
    }
}
