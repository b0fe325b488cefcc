/*
 * Ties preview surfaces to an EGL setup. A provider makes a surface on its texture and remembers
 * the executor and supplier that later remove it from the session's map. A frame callback lowers
 * the session's count and hands the surface and texture to a dispatcher task once the camera is
 * done.
 */
package preview

import android.graphics.SurfaceTexture
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.os.Handler
import android.view.Surface
import app.task.TaskDispatcher
import executor.ExecutorHolder
import supplier.SurfaceSupplier
import surface.SurfaceRequest

open class PreviewConfig(@JvmField val display: EGLDisplay, @JvmField val eglContext: EGLContext, @JvmField val defaultTextureId: Int) {
    /**
     * Null until a surface is assigned.
     */
    var surface: Surface? = null
}

open class PreviewSession(@JvmField val config: PreviewConfig, @JvmField val executor: ExecutorHolder, @JvmField val handler: Handler) :
    SurfaceTexture.OnFrameAvailableListener {
    /**
     * Keyed by provider, so each provider maps to at most one surface.
     */
    @JvmField
    val surfaces: MutableMap<PreviewSurfaceProvider, Surface> = HashMap()

    /**
     * Counts live request surfaces; each PreviewFrameCallback run lowers it by one.
     */
    @JvmField
    var surfaceCount = 0

    override fun onFrameAvailable(texture: SurfaceTexture) {
        // Latches the newest frame into the texture. This must happen on the thread where the
        // texture's GL context is current.
        texture.updateTexImage()
    }
}

// Makes output surfaces on its texture, and calls the supplier back when its surface must go.
open class PreviewSurfaceProvider(@JvmField val texture: SurfaceTexture) {
    @JvmField
    var executor: ExecutorHolder? = null

    @JvmField
    var supplier: SurfaceSupplier? = null

    fun createSurface(executor: ExecutorHolder, supplier: SurfaceSupplier): Surface {
        this.executor = executor
        this.supplier = supplier
        // A second call replaces the stored executor and supplier.
        return Surface(texture)
    }

    fun release() {
        // Runs the supplier on the stored executor; !! throws if createSurface has not run first.
        executor!!.execute(supplier!!)
    }
}

// Runs when the camera no longer uses the request's surface: the surface and its texture are released.
class PreviewFrameCallback(
    @JvmField val session: PreviewSession,
    @JvmField val request: SurfaceRequest,
    @JvmField val texture: SurfaceTexture,
    @JvmField val surface: Surface
) : Runnable {
    override fun run() {
        // The count drops before the release task runs.
        session.surfaceCount--
        TaskDispatcher(18, surface, texture).run()
    }
}
