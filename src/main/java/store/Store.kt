/*
 * Holds store data and runs batches of tasks one at a time. A coordinator's mutex serializes
 * loops, and each loop runs its holder's runnables and then snapshots the host's data. A service
 * adapter tells the owner and closes the holder's channel when its session ends.
 */
package store

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import storage.MultiTask

class DataSnapshot(@JvmField val value: Any?)

// Holds the store's data; snapshots that were read are offered to its cache.
class NodeHost(@JvmField var data: Any?) {
    @JvmField
    val cache: Queue<DataSnapshot> = ConcurrentLinkedQueue()

    private val coordinator = Coordinator()

    fun coordinator() = coordinator

    class Coordinator {
        private val mutex = Mutex()

        /**
         * withLock suspends rather than blocks, and the mutex is released even when a task throws.
         */
        suspend fun runExclusive(loop: NodeLoop): Any? = mutex.withLock { loop.run() }
    }

    companion object {
        @JvmStatic
        fun readInitial(host: NodeHost, locked: Boolean): DataSnapshot = DataSnapshot(host.data)
    }
}

// Runs the holder's list of tasks on the host, then reads the snapshot.
class NodeLoop(@JvmField val host: NodeHost, @JvmField val holder: MultiTask, @JvmField val continuation: Any?) {
    fun run(): DataSnapshot {
        // tertiary must be a list of Runnables. They run in list order, and an exception stops the
        // rest and skips the snapshot.
        for (task in holder.tertiary as List<*>) (task as Runnable).run()
        return NodeHost.readInitial(host, true)
    }
}

fun interface NodeOwner {
    fun onClosed(holder: MultiTask)
}

// Runs when the holder's session completes: the owner is told and the holder's channel closed.
class ServiceAdapter(@JvmField val owner: NodeOwner, @JvmField val holder: MultiTask) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The owner is told before the channel closes. A null cause closes the channel normally;
        // otherwise it fails with that cause.
        owner.onClosed(holder)
        (holder.tertiary as SendChannel<*>).close(cause)
    }
}
