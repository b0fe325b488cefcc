package stream

import surface.StreamKey

/**
 * A map of streams by key, with a lock object for callers to synchronize on.
 */
open class StreamContext {
    @JvmField
    val lock = Any()

    @JvmField
    val streams: MutableMap<StreamKey, Any?> = HashMap()
}
