/*
 * Kotlin checks of MultiTask's coroutine and provider roles: running start-up tasks once before
 * offering a NodeHost snapshot, closing a session channel when its scope completes, a
 * provider-backed flow, the slot layout of kinds 15 and 17, and a factory that builds kind 5
 * holders. slots() reads kind and the four slots in order.
 */
package storage

import config.TypeSource
import config.UnitSource
import camera.ConfigSource
import flows.FlowHost
import groups.GroupHolder
import inject.ValueProvider
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import service.ServiceHolder
import settings.SettingsHolder
import sources.LockSource
import store.NodeHost

@RunWith(RobolectricTestRunner::class)
class StoreFlowsTest {
    @Test
    fun processAsyncRunsTasksOnceThenOffersSnapshot() = runBlocking {
        val host = NodeHost("old")
        var runs = 0
        // The task changes host.data, so a cached "new" proves the tasks ran before the read.
        val holder = MultiTask(host, listOf(Runnable { runs++; host.data = "new" }))
        holder.processAsync()
        // The second call neither reruns the tasks nor caches a second snapshot.
        holder.processAsync()
        assertEquals(1, runs)
        assertEquals(listOf("new"), host.cache.map { it.value })
    }

    @Test
    fun processAsyncRetriesAfterThrowAndEmptyListReadsInitial() = runBlocking {
        val host = NodeHost("a")
        var runs = 0
        val holder = MultiTask(host, listOf(Runnable { if (runs++ == 0) throw IllegalStateException() }))
        // A throwing task leaves nothing cached and is retried on the next call; the inner
        // runBlocking is needed because assertThrows takes a plain lambda.
        assertThrows(IllegalStateException::class.java) { runBlocking { holder.processAsync() } }
        assertTrue(host.cache.isEmpty())
        holder.processAsync()
        // An empty task list runs nothing and caches the initial value a.
        MultiTask(host, emptyList()).processAsync()
        assertEquals(2, runs)
        assertEquals(listOf("a", "a"), host.cache.map { it.value })
    }

    @Test
    fun sessionCompletionTellsOwnerAndClosesChannel() {
        val job = Job()
        val closed = ArrayList<MultiTask>()
        val listener = CoroutineScope(job)
        val holder = MultiTask(listener, { closed.add(it) }, FlowHost(MultiTask(0), null, 0))
        val channel = holder.tertiary as Channel<Any?>
        // All 1000 sends must succeed with no receiver attached.
        repeat(1000) { assertTrue(channel.trySend(it).isSuccess) }
        // Completing the scope's job must report the holder to its owner and close the channel.
        job.complete()
        assertEquals(listOf(holder), closed)
        assertTrue(channel.isClosedForSend)
    }

    @Test
    fun flowEmitsProviderValue() = runBlocking {
        val holder = MultiTask({ "value" }, LockSource(), Job())
        // toList returns only because the flow completes after its one value.
        assertEquals(listOf("value"), (holder.quaternary as Flow<*>).toList())
    }

    @Test
    fun kinds15And17KeepTheirSlots() {
        val values = arrayOf("x")
        val settings = SettingsHolder()
        // Kind 15 swaps the second and third arguments: extra lands in secondary and values in
        // tertiary.
        assertEquals(listOf(15, "name", "extra", values, settings), slots(MultiTask("name", values, "extra", settings)))
        val cs = ConfigSource()
        val ts = TypeSource()
        val us = UnitSource()
        val sh = ServiceHolder()
        assertEquals(listOf(17, cs, ts, us, sh), slots(MultiTask(cs, ts, us, sh)))
    }

    @Test
    fun getBuildsNewKind5HolderFromCurrentValues() {
        var group = GroupHolder()
        val chain = MultiTask(13)
        val executor = Executor { it.run() }
        // Each get reads the providers again, so replacing group shows up in the second holder
        // only.
        val factory = MultiTask(ValueProvider { executor }, ValueProvider { group }, ValueProvider { chain }, ValueProvider { group }, 0)
        val first = factory.get() as MultiTask
        group = GroupHolder()
        val second = factory.get() as MultiTask
        assertNotSame(first, second)
        assertEquals(listOf(5, executor, group, chain, group), slots(second))
        assertNotSame(group, first.secondary)
    }

    private fun slots(m: MultiTask) = listOf(m.kind, m.primary, m.secondary, m.tertiary, m.quaternary)
}
