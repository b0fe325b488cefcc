/*
 * Supplies the body of a channel flow: the holder's primary slot must hold a value provider, and
 * that provider's value is sent once.
 */
package flows

import inject.ValueProvider
import kotlinx.coroutines.channels.ProducerScope
import storage.MultiTask

// The block of a holder's flow: it sends the value of the holder's provider.
class FlowHost(@JvmField val holder: MultiTask, @JvmField val continuation: Any?, @JvmField val label: Int) {
    suspend fun emitTo(scope: ProducerScope<Any?>) {
        // send suspends while the channel's buffer is full.
        scope.send((holder.primary as ValueProvider).get())
    }
}
