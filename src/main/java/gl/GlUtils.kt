/*
 * Keeps one EGL display for the process so that contexts can later be made current on it.
 * configure must run before prepare.
 */
package gl

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay

object GlUtils {
    @JvmField
    var display: EGLDisplay? = null

    // Initializes the display when asked, and remembers it for prepare.
    @JvmStatic
    fun configure(display: EGLDisplay, initialize: Boolean) {
        if (initialize) check(EGL14.eglInitialize(display, IntArray(1), 0, IntArray(1), 0)) { "eglInitialize failed" }
        // The display is stored even when initialize is false, so one set up elsewhere can be
        // used.
        this.display = display
    }

    // Makes the context current on the configured display with no drawing surface.
    @JvmStatic
    fun prepare(eglContext: EGLContext) {
        // With no surfaces bound the context is current for offscreen work only; check throws
        // IllegalStateException if EGL reports failure.
        check(EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, eglContext)) { "eglMakeCurrent failed" }
    }
}
