/*
 * Tracks whether a surface is closed and how many users it has, both under one lock. Closing with
 * no users completes the termination future. Every construction raises two process-wide counters,
 * which are logged.
 */
package core

import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

// A surface whose termination completes once it is closed and no longer in use.
open class DeferrableSurface {
    @JvmField
    val lock = Any()

    @JvmField
    var closed = false

    @JvmField
    var useCount = 0

    @JvmField
    val terminationFuture = CompletableFuture<Void?>()

    init {
        // Both counters only grow here; the log shows their values after this surface has been
        // counted.
        logCounts(USE_COUNT.incrementAndGet(), ID_COUNT.incrementAndGet(), "Surface created")
    }

    fun close() {
        synchronized(lock) {
            // A second close does nothing, so this method completes the future at most once.
            if (!closed) {
                closed = true
                // With users left the future stays pending. For example, useCount 1 at close
                // leaves it incomplete.
                if (useCount == 0) terminationFuture.complete(null)
            }
        }
    }

    fun logCounts(use: Int, id: Int, message: String) {
        Log.d("DeferrableSurface", "use_count: $use, id_count: $id; $message $this")
    }

    companion object {
        @JvmField
        val USE_COUNT = AtomicInteger()

        @JvmField
        val ID_COUNT = AtomicInteger()
    }
}
