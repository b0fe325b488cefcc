/*
 * Exercises dispatch cases that touch lifecycle and threading state: removing streams by key,
 * adding and removing LiveData observers in its linked ObserverMap, closing a shared camera
 * session when the last owner leaves, counting down a latch, and setting a thread-local flag.
 * offMain runs a task on a new thread and returns what it threw, so tests can check
 * main-thread-only rules. failure does the same on the calling thread.
 */
package app.task;

import static org.junit.Assert.*;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.LiveData.AlwaysActiveObserver;
import androidx.lifecycle.LiveData.LifecycleBoundObserver;
import androidx.lifecycle.c0_2;
import core.CameraSessionHolder;
import core.LifecycleHost;
import core.LifecycleOwner;
import core.ObserverHolder;
import core.StreamHolder;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ChannelKt;
import kotlinx.coroutines.channels.SendChannel;
import observer.ObserverMap;
import observer.ObserverNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import snapshot.CoreSnapshot;
import stream.StreamContext;
import surface.StreamKey;
import threading.ThreadConfinedRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamsObserversTest {
   static Throwable offMain(Runnable task) throws InterruptedException {
      AtomicReference<Throwable> failure = new AtomicReference<>();
      Thread thread = new Thread(() -> {
         try {
            task.run();
         } catch (Throwable e) {
            failure.set(e);
         }
      });
      thread.start();
      // join means the thread has finished before its failure is read.
      thread.join();
      return failure.get();
   }

   static Throwable failure(Runnable task) {
      try {
         task.run();
      } catch (Throwable e) {
         return e;
      }
      return null;
   }

   @Test
   public void streamsOfTheKeysIdAreRemovedOnTheMainThreadOnly() throws Exception {
      StreamContext context = new StreamContext();
      StreamKey b = new StreamKey("b");
      context.streams.put(new StreamKey("a"), 1);
      // Two separate "a" keys are both stored beside b.
      context.streams.put(new StreamKey("a"), 2);
      context.streams.put(b, 3);
      StreamHolder holder = new StreamHolder(context);
      new TaskDispatcher(4, holder, Set.of(new StreamKey("a"))).run();
      // Both "a" entries are removed, leaving only b, even though the set passed in holds a third
      // "a" instance.
      assertEquals(Set.of(b), context.streams.keySet());
      // Off the main thread the case throws IllegalStateException and b is still there, so the
      // check happens before any removal.
      assertTrue(offMain(new TaskDispatcher(4, holder, Set.of(b))) instanceof IllegalStateException);
      assertEquals(Set.of(b), context.streams.keySet());
   }

   @Test
   public void observeForeverAppendsAndRemoveObserverUnlinks() {
      LiveData liveData = new LiveData();
      LifecycleOwner owner = new LifecycleOwner(new LifecycleHost(liveData));
      ObserverHolder first = new ObserverHolder();
      ObserverHolder second = new ObserverHolder();
      ObserverMap map = liveData.mObservers;
      new TaskDispatcher(6, owner.getLifecycle(), first).run();
      new TaskDispatcher(6, owner.getLifecycle(), second).run();
      ObserverNode head = map.head;
      // Adding first again leaves the size at 2 and keeps the same node, so a repeat is ignored.
      new TaskDispatcher(6, owner.getLifecycle(), first).run();
      assertEquals(2, map.size);
      assertSame(head, map.get(first));
      // Nodes are appended in order: head holds first, tail holds second, and the two are linked
      // both ways.
      assertSame(map.tail, map.get(second));
      assertSame(map.tail, head.next);
      assertSame(head, map.tail.previous);
      // Each observer is wrapped in an AlwaysActiveObserver that is active and points back to
      // liveData.
      AlwaysActiveObserver wrapper = (AlwaysActiveObserver)head.value;
      assertTrue(wrapper.active);
      assertSame(liveData, wrapper.liveData);

      // Case 5 removes first. Its wrapper is deactivated, and second becomes both head and tail
      // with no previous link.
      new TaskDispatcher(5, owner, first).run();
      assertFalse(wrapper.active);
      assertEquals(1, map.size);
      assertSame(map.head, map.tail);
      assertSame(second, map.head.key);
      assertNull(map.head.previous);
      // Removing the last node empties the map and clears both head and tail.
      new TaskDispatcher(5, owner, second).run();
      assertEquals(0, map.size);
      assertNull(map.head);
      assertNull(map.tail);
   }

   @Test
   public void observerBoundToALifecycleIsLoggedAndBackgroundCallsFail() throws Exception {
      LiveData liveData = new LiveData();
      LifecycleHost host = new LifecycleHost(liveData);
      ObserverHolder observer = new ObserverHolder();
      // The map is filled by hand with one node whose wrapper is lifecycle-bound, so adding the
      // same observer through observeForever conflicts with it.
      ObserverNode node = new ObserverNode(observer, new LifecycleBoundObserver());
      liveData.mObservers.head = node;
      liveData.mObservers.tail = node;
      liveData.mObservers.size = 1;
      new TaskDispatcher(6, host, observer).run();
      assertEquals(1, liveData.mObservers.size);
      assertSame(node, liveData.mObservers.tail);
      // The conflict is only logged under the LiveData tag, and the map keeps its single node.
      assertEquals("Cannot add the same observer with different lifecycles", ShadowLog.getLogsForTag("LiveData").get(0).msg);
      // Adding a new observer off the main thread fails with a message that names observeForever,
      // and the size stays 1.
      Throwable e = offMain(new TaskDispatcher(6, host, new ObserverHolder()));
      assertTrue(e.getMessage(), e.getMessage().contains("observeForever"));
      assertEquals(1, liveData.mObservers.size);
   }

   @Test
   public void sessionIsClosedWhenTheLastOwnerLeaves() {
      // A rendezvous channel with capacity 0; only whether it is closed gets checked.
      SendChannel<Object> session = ChannelKt.Channel(0, BufferOverflow.SUSPEND, null);
      CameraSessionHolder holder = new CameraSessionHolder(session, new Object());
      LifecycleOwner first = new LifecycleOwner(new LifecycleHost(new LiveData()));
      LifecycleOwner second = new LifecycleOwner(new LifecycleHost(new LiveData()));
      holder.owners.add(first);
      holder.owners.add(second);
      // Removing the first of two owners keeps the session open and the listener set.
      new TaskDispatcher(7, holder, first).run();
      assertFalse(session.isClosedForSend());
      assertNotNull(holder.listener);
      // Removing the last owner closes the channel for sending and clears both session and
      // listener.
      new TaskDispatcher(7, holder, second).run();
      assertTrue(session.isClosedForSend());
      assertNull(holder.session);
      assertNull(holder.listener);
   }

   @Test
   public void latchIsCountedDownAlsoWhenTheTaskThrows() {
      // The count starts at 2, so it reaches 0 only if the normal run and the throwing run both
      // count down.
      CountDownLatch latch = new CountDownLatch(2);
      int[] runs = {0};
      new TaskDispatcher(9, new c0_2(() -> runs[0]++), latch).run();
      assertEquals(1, runs[0]);
      // The task's exception propagates out of run, and the latch still reaches 0.
      Throwable e = failure(new TaskDispatcher(9, new c0_2(() -> { throw new IllegalStateException("task"); }), latch));
      assertEquals("task", e.getMessage());
      assertEquals(0, latch.getCount());
   }

   @Test
   public void runnerFlagIsSetOnlyWhileTheRunnableRuns() {
      ThreadConfinedRunner runner = new ThreadConfinedRunner();
      Object[] seen = {null};
      // Inside the runnable the flag reads TRUE. Afterwards it reads null again on this thread,
      // even when the runnable throws.
      new TaskDispatcher(19, runner, (Runnable)() -> seen[0] = runner.flag.get()).run();
      assertEquals(Boolean.TRUE, seen[0]);
      assertNull(runner.flag.get());
      Throwable e = failure(new TaskDispatcher(19, runner, (Runnable)() -> { throw new IllegalStateException("runnable"); }));
      assertEquals("runnable", e.getMessage());
      assertNull(runner.flag.get());
   }

   @Test
   public void snapshotRunsWithItemsAndWhenNull() {
      // Only checks that neither a CoreSnapshot with items nor null arguments throws.
      new TaskDispatcher(28, new CoreSnapshot(List.of("a", "b")), null).run();
      new TaskDispatcher(28, null, null).run();
   }
}
