/*
 * Plain carriers for camera setup data: a camera's reported state, output surfaces backed by an
 * image reader, option maps read with fallbacks, and a device quirk list queried by class. Option
 * holders and builders share the string keys declared here as constants.
 */
package camera

import android.media.ImageReader
import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor

/**
 * Width and height are doubles, and orientation and count values are ints stored as given, with no
 * range check.
 */
open class CameraState(
    @JvmField val textureId: Long,
    @JvmField val width: Double,
    @JvmField val height: Double,
    @JvmField val naturalDeviceOrientation: Int,
    @JvmField val handlesCropAndRotation: Boolean,
    @JvmField val sensorOrientation: Int,
    @JvmField val currentTorchState: Int,
    @JvmField val numberOfCameras: Int,
    @JvmField val cameraDirection: Int
)

typealias ManagedSurface = core.DeferrableSurface

/**
 * A deferrable surface described by a surface, a size and an image format; the surface may be
 * null.
 */
class SurfaceSpec(@JvmField val surface: Surface?, @JvmField val size: Size, @JvmField val format: Int) : ManagedSurface()

// A camera output over an image reader.
open class SurfaceHolder(@JvmField val reader: ImageReader) {
    val surface: Surface?
        get() = reader.surface

    /**
     * The listener's callbacks run on the given executor rather than on a handler thread.
     */
    fun setOnImageListener(listener: ImageReader.OnImageAvailableListener, executor: Executor) {
        reader.setOnImageAvailableListenerWithExecutor(listener, executor)
    }
}

open class ConfigHolder(@JvmField val options: Map<String, Any?>, private val inputFormat: Int) {
    /**
     * containsKey is checked so that a key mapped to null returns null and not the default. For
     * example, {format=null} read with default 5 gives null.
     */
    fun read(key: String, default: Any?): Any? = if (options.containsKey(key)) options[key] else default

    fun getInputFormat(): Int = inputFormat

    companion object {
        const val FORMAT = "format"
        const val EXTRA = "extra"
    }
}

class ConfigBuilder {
    @JvmField
    val options = HashMap<String, Any?>()

    /**
     * Returns a copy, so later changes to options do not reach maps that were already finished.
     */
    fun finish(): Map<String, Any?> = HashMap(options)
}

class QuirkSet(@JvmField val quirks: List<Any>) {
    /**
     * Returns the first quirk that is an instance of the type, subclasses included, or null if
     * none is.
     */
    fun find(type: Class<*>): Any? = quirks.firstOrNull { type.isInstance(it) }

    fun has(type: Class<*>): Boolean = find(type) != null
}

object UseCaseKeys {
    const val OPTION_UNPACKER = "optionUnpacker"
}

object FormatKeys {
    const val FORMAT_MODE = "formatMode"
    const val FORMAT_ALT = "formatAlt"
}

open class ConfigSource
