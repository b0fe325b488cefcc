/*
 * Turns a flow host into a buffered flow. The host's block runs inside a channel flow, values pass
 * through a buffer with the given capacity and overflow policy, and the producer runs in the given
 * context.
 */
package streams

import flows.FlowHost
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

class FlowBuffer(
    @JvmField val host: FlowHost,
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val policy: BufferOverflow
) : Flow<Any?> {
    /**
     * Built once; each collect starts the producer again, so the provider is asked for a value
     * once per collection.
     */
    private val flow = channelFlow { host.emitTo(this) }.buffer(capacity, policy).flowOn(context)

    override suspend fun collect(collector: FlowCollector<Any?>) = flow.collect(collector)
}
