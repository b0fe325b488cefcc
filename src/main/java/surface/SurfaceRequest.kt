/*
 * A camera's surface request and its helpers. Providing a surface stores it along with a release
 * action bound to an executor, and release runs that action. A callback runnable hands a result to
 * a request callback.
 */
package surface

import android.util.Size
import android.view.Surface
import executor.ExecutorHolder
import preview.PreviewSurfaceProvider
import request.RequestCallback

open class StreamKey(@JvmField val id: String)

open class ProviderEvent

open class ProviderWrapper(@JvmField val provider: PreviewSurfaceProvider)

open class RequestResult

class CallbackRunnable(@JvmField val callback: RequestCallback, @JvmField val result: RequestResult, @JvmField val kind: Int) : Runnable {
    override fun run() {
        // kind is not read; every run passes the result the same way.
        callback.accept(result)
    }
}

// A camera's request for a surface of a resolution; release() hands the surface back through the provider's callback.
open class SurfaceRequest(@JvmField val resolution: Size, @JvmField val rotated: Boolean) {
    @JvmField
    val lock = Any()

    @JvmField
    var callback: RequestCallback? = null

    @JvmField
    var executor: ExecutorHolder? = null

    @JvmField
    var pendingResult: RequestResult? = null

    @JvmField
    var surface: Surface? = null

    private var onRelease: Runnable? = null

    /**
     * A second call replaces both the surface and the release action.
     */
    fun provideSurface(surface: Surface, executor: ExecutorHolder, callback: Runnable) {
        this.surface = surface
        // release posts the callback to the executor instead of running it on the caller's thread.
        onRelease = Runnable { executor.execute(callback) }
    }

    // Called by the camera once it no longer uses the surface.
    fun release() {
        // Before provideSurface this does nothing; calling it twice posts the callback twice.
        onRelease?.run()
    }
}
