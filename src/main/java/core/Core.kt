/*
 * Holders for camera session and lifecycle wiring.
 */
package core

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.channels.SendChannel
import stream.StreamContext

open class StreamHolder(@JvmField val context: StreamContext)

open class LifecycleHost(val registry: LiveData)

open class LifecycleOwner(val lifecycle: LifecycleHost)

open class ObserverHolder : Observer

/**
 * Session and listener are mutable and may be null. Lock and owners stay fixed for the holder's
 * life, and owners is a set, so each owner is kept at most once.
 */
open class CameraSessionHolder(@JvmField var session: SendChannel<Any?>?, @JvmField var listener: Any?) {
    @JvmField
    val lock = Any()

    @JvmField
    val owners: MutableSet<LifecycleOwner> = HashSet()
}
