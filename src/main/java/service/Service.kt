/*
 * A process-wide list of service listeners plus the client event contract. The copy-on-write list
 * can be iterated while listeners are registered, without a lock.
 */
package service

import event.ScanEvent
import java.util.concurrent.CopyOnWriteArrayList

interface ServiceClient {
    fun onEvent(event: ScanEvent)
}

open class ServiceListener

open class ServiceHolder

object ServiceRegistry {
    @JvmField
    val listeners = CopyOnWriteArrayList<ServiceListener>()

    @JvmStatic
    fun register(listener: ServiceListener) {
        // Duplicates are kept: registering the same listener twice adds two entries.
        listeners.add(listener)
    }
}
