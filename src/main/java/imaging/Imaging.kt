/*
 * Creates image-reader outputs of a given size, format and depth, and wraps a surface holder as an
 * output.
 */
package imaging

import android.media.ImageReader
import camera.SurfaceHolder

class OutputSurface(width: Int, height: Int, format: Int, maxImages: Int) :
    SurfaceHolder(ImageReader.newInstance(width, height, format, maxImages)) {
    /**
     * The same reader as the inherited field, exposed under a second name.
     */
    @JvmField
    val primary: ImageReader = reader
}

class OutputWrapper(@JvmField val holder: SurfaceHolder)
