/*
 * When run, removes a provider from its session's surface map.
 */
package supplier

import preview.PreviewSession
import preview.PreviewSurfaceProvider
import recording.RecordingSession

// Called back by the provider when its surface must go: the session (kind 1 preview, 2 recording) forgets it.
class SurfaceSupplier(@JvmField val kind: Int, @JvmField val session: Any, @JvmField val provider: PreviewSurfaceProvider) : Runnable {
    override fun run() {
        // Any kind other than 1 is treated as recording, and a session of the other type fails the
        // cast.
        if (kind == 1) (session as PreviewSession).surfaces.remove(provider) else (session as RecordingSession).surfaces.remove(provider)
    }
}
