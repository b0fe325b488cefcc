// Stands for the host app's shrunk camera reader holder: a camera SurfaceHolder over an ImageReader.
package androidx.lifecycle

import android.media.ImageReader
import camera.SurfaceHolder

class f0_2(@JvmField val kind: Int, reader: ImageReader) : SurfaceHolder(reader)
