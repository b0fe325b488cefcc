/*
 * State for a local socket server: allowed names, a descriptor check, a stop flag read across
 * threads, a ready latch, and a synchronized set of connected clients.
 */
package socket

import android.net.LocalSocket
import java.util.Collections
import java.util.concurrent.CountDownLatch

open class LocalSocketServer(
    @JvmField val allowedNames: Set<String>,
    @JvmField val networkSource: Any?,
    @JvmField val descriptorHandler: (Int) -> Boolean
) {
    @JvmField
    @Volatile
    var stopped = false

    /**
     * Count 1, so a single countDown releases every waiter.
     */
    @JvmField
    val readyLatch = CountDownLatch(1)

    @JvmField
    val clients: MutableSet<LocalSocket> = Collections.synchronizedSet(HashSet())
}
