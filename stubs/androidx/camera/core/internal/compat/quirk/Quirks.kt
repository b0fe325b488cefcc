// Stands for androidx.camera's device quirk markers.
package androidx.camera.core.internal.compat.quirk

class LowMemoryQuirk

class IncorrectJpegMetadataQuirk
