/*
 * Mirrors the preview session for recording. It adds a second texture id for rotated output and
 * separate preview and record textures. Its surface callback lowers the active count and passes
 * the surface and texture to a dispatcher task.
 */
package recording

import android.graphics.SurfaceTexture
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.os.Handler
import android.view.Surface
import app.task.TaskDispatcher
import executor.ExecutorHolder
import preview.PreviewSurfaceProvider

open class RecordingConfig(
    @JvmField val display: EGLDisplay,
    @JvmField val eglContext: EGLContext,
    @JvmField val defaultTextureId: Int,
    @JvmField val rotatedTextureId: Int
) {
    /**
     * Null until a surface is assigned.
     */
    var surface: Surface? = null
}

open class RecordingSession(@JvmField val config: RecordingConfig, @JvmField val executor: ExecutorHolder, @JvmField val handler: Handler) :
    SurfaceTexture.OnFrameAvailableListener {
    @JvmField
    val surfaces: MutableMap<PreviewSurfaceProvider, Surface> = HashMap()

    /**
     * Counts live surfaces; each RecordingSurfaceCallback run lowers it by one.
     */
    @JvmField
    var activeCount = 0

    /**
     * Both textures stay null until assigned.
     */
    @JvmField
    var previewTexture: SurfaceTexture? = null

    @JvmField
    var recordTexture: SurfaceTexture? = null

    override fun onFrameAvailable(texture: SurfaceTexture) {
        // Latches the newest frame, on the thread where the texture's GL context is current.
        texture.updateTexImage()
    }
}

// Runs when the camera no longer uses the surface: the surface and its texture are released.
class RecordingSurfaceCallback(@JvmField val session: RecordingSession, @JvmField val texture: SurfaceTexture, @JvmField val surface: Surface) : Runnable {
    override fun run() {
        // The count drops before the release task runs.
        session.activeCount--
        TaskDispatcher(18, surface, texture).run()
    }
}
