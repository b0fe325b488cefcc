/*
 * A single Runnable that carries one of many deferred actions, chosen by an integer kind, with a
 * target object and one argument whose types depend on that kind. Callers build an instance and
 * hand it to whatever executes it. run then switches on kind and casts both objects to the types
 * that branch expects. The branches forward results to callbacks or result channels, add or remove
 * lifecycle and LiveData observers, create and release camera preview and recording surfaces,
 * query a native executable's version, or serve one connection on a local socket. A kind whose
 * objects have the wrong types fails with ClassCastException, and any kind not matched by cases 0
 * to 28 runs the socket branch.
 */
package app.task;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.net.LocalSocket;
import android.net.Network;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.util.Size;
import android.view.Surface;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.LiveData.AlwaysActiveObserver;
import androidx.lifecycle.LiveData.LifecycleBoundObserver;
import androidx.lifecycle.LiveData.ObserverWrapper;
import androidx.lifecycle.Observer;
import androidx.lifecycle.c0_2;

import storage.ExceptionHelper;
import storage.Logger;
import storage.NetworkPolicy;
import storage.NetworkProvider;
import storage.ThreadChecks;

import logging.Log2;

import font.Callback;

import core.CameraSessionHolder;
import core.DeferrableSurface;
import core.LifecycleHost;
import core.LifecycleOwner;
import core.ObserverHolder;
import core.StreamHolder;

import executor.ExecutorHolder;

import capture.CameraCaptureCallback;

import supplier.SurfaceSupplier;

import threading.ThreadConfinedRunner;

import preview.PreviewFrameCallback;
import preview.PreviewSession;
import preview.PreviewConfig;
import preview.PreviewSurfaceProvider;

import request.RequestCallback;

import state.CameraResult;
import state.CameraStateCallback;

import surface.CallbackRunnable;
import surface.ProviderEvent;
import surface.ProviderWrapper;
import surface.RequestResult;
import surface.StreamKey;
import surface.SurfaceRequest;

import recording.RecordingConfig;
import recording.RecordingSession;
import recording.RecordingSurfaceCallback;

import xray.XrayService;
import holders.ContextHolder;
import holders.ServiceHolder;
import holders.SingleShotFlag;

import service.ServiceClient;
import service.ServiceListener;
import service.ServiceRegistry;

import snapshot.CoreSnapshot;
import scanner.ScannerHolder;
import channel.ResultChannel;
import event.ScanEvent;
import observer.ObserverMap;
import observer.ObserverNode;
import barcode.BarcodePlugin;
import camera.CameraState;
import reference.ScanReference;
import gl.GlUtils;
import stream.StreamContext;
import socket.LocalSocketServer;
import scanning.ScanCallback;
import scanning.ScanSession;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The fields are final and set only in the constructor, so each instance always performs the same
 * action. target and argument are typed Object and are checked only by the casts inside run.
 */
public final class TaskDispatcher implements Runnable {
   /**
    * Selects the branch in run. Values 0 to 28 each have their own case, and every other value,
    * negative ones included, reaches the default socket branch.
    */
   public final int kind;
   public final Object target;
   public final Object argument;

   public TaskDispatcher(int kind, Object target, Object argument) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         ((Callback)this.target).onTypefaceRetrieved((Typeface)this.argument);
         return;
      case 1: {
         ResultChannel channel = (ResultChannel)this.target;
         Object value = this.argument;
         ((ResultChannel)channel.next).success(value);
         return;
      }
      case 2:
         ((ServiceClient)this.target).onEvent((ScanEvent)this.argument);
         return;
      case 3:
         ((ResultChannel)this.target).success((ArrayList)this.argument);
         return;
      case 4: {
         StreamHolder holder = (StreamHolder)this.target;
         Set keys = (Set)this.argument;
         StreamContext context = holder.context;
         // The thread check runs before context.lock is taken, so a failed check never holds the
         // lock.
         ThreadChecks.check();
         synchronized(context.lock) {
            // Keys are matched by id, not by equality. Matches are collected first and removed
            // afterwards so that keySet is never changed while it is being iterated. Example: with
            // streams keyed A(id 1), B(id 1) and C(id 2) and keys {X(id 1)}, A and B are removed
            // and C stays.
            for (StreamKey key : (Set<StreamKey>)keys) {
               ArrayList matches = new ArrayList<>();
               for (Object candidate : context.streams.keySet()) {
                  if (((StreamKey)candidate).id.equals(key.id)) {
                     matches.add(candidate);
                  }
               }

               int size = matches.size();
               for (int index = 0; index < size; index++) {
                  StreamKey match = (StreamKey)matches.get(index);
                  context.streams.remove(match);
               }
            }
         }

         return;
      }
      case 5: {
         LifecycleOwner owner = (LifecycleOwner)this.target;
         Observer observer = (Observer)this.argument;
         owner.getLifecycle().getRegistry().removeObserver(observer);
         return;
      }
      case 6: {
         LifecycleHost host = (LifecycleHost)this.target;
         ObserverHolder observer = (ObserverHolder)this.argument;
         LiveData liveData = host.getRegistry();
         // This assertion must pass before the observer map is touched, so this kind has to run on
         // the main thread.
         LiveData.assertMainThread("observeForever");
         ObserverWrapper wrapper = new AlwaysActiveObserver(liveData, observer);
         ObserverMap observers = liveData.mObservers;
         // The map is keyed by the caller's observer. A hit yields the wrapper already stored for
         // it, and the new wrapper is then never stored.
         ObserverNode existing = observers.get(observer);
         Object previous;
         if (existing != null) {
            previous = existing.value;
         } else {
            // Append a new node at the tail of the observer map
            ObserverNode node = new ObserverNode(observer, wrapper);
            // The map is a doubly linked list with head and tail pointers. An empty map makes the
            // node both head and tail, and otherwise the node is linked after the old tail.
            observers.size++;
            ObserverNode tail = observers.tail;
            if (tail == null) {
               observers.head = node;
               observers.tail = node;
            } else {
               tail.next = node;
               node.previous = tail;
               observers.tail = node;
            }
            previous = null;
         }

         ObserverWrapper previousWrapper = (ObserverWrapper)previous;
         // A new wrapper is activated only when no node existed. An existing LifecycleBoundObserver
         // is logged; any other existing wrapper is left unchanged.
         if (!(previousWrapper instanceof LifecycleBoundObserver)) {
            if (previousWrapper == null) {
               wrapper.activeStateChanged(true);
            }
         } else {
            Log2.debug("Cannot add the same observer with different lifecycles");
         }

         return;
      }
      case 7: {
         CameraSessionHolder holder = (CameraSessionHolder)this.target;
         LifecycleOwner owner = (LifecycleOwner)this.argument;
         // holder.lock guards the owners collection together with session and listener, so removal
         // and teardown happen atomically.
         synchronized(holder.lock) {
            holder.owners.remove(owner);
            if (holder.owners.isEmpty()) {
               // The session closes only when the last owner leaves. With two owners, removing one
               // leaves the session open and the second removal closes it.
               holder.session.close(null);
               holder.session = null;
               holder.listener = null;
            }
         }

         return;
      }
      case 8: {
         DeferrableSurface surface = (DeferrableSurface)this.target;
         String stackTrace = (String)this.argument;
         try {
            // This call blocks until the surface's termination future completes. On success the
            // global use count is decremented and logged alongside the id count.
            surface.terminationFuture.get();
            surface.logCounts(DeferrableSurface.USE_COUNT.decrementAndGet(), DeferrableSurface.ID_COUNT.get(), "Surface terminated");
            return;
         } catch (Exception e) {
            // The stack trace passed in as argument was captured when this task was created, so
            // the log shows where the surface was set up, not this thread.
            Logger.warn("DeferrableSurface", "Unexpected surface termination for " + surface + "\nStack Trace:\n" + stackTrace);
            synchronized(surface.lock) {
               Object[] formatArgs = new Object[]{surface, surface.closed, surface.useCount};
               String message = String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", formatArgs);
               // The exception is thrown out of run to whatever executes this task, with the
               // surface's closed flag and use count in its message.
               throw new IllegalArgumentException(message, e);
            }
         }
      }
      case 9: {
         c0_2 task = (c0_2)this.target;
         CountDownLatch latch = (CountDownLatch)this.argument;
         try {
            task.run();
         } finally {
            // Counting down in finally releases a thread waiting on the latch even when the task
            // throws.
            latch.countDown();
         }

         return;
      }
      case 10: {
         ScannerHolder holder = (ScannerHolder)this.target;
         Object result = this.argument;
         ScanCallback callback = (ScanCallback)holder.callback;
         // With no callback installed, the result is silently dropped.
         if (callback != null) {
            callback.onResult(result);
         }

         return;
      }
      case 11: {
         ScannerHolder holder = (ScannerHolder)this.target;
         String message = (String)this.argument;
         ScanCallback callback = (ScanCallback)holder.callback;
         if (callback != null) {
            ScanReference reference = callback.reference;
            // The error is forwarded only if this callback has not been cancelled and is still the
            // one stored in the reference's holder. A callback replaced by a newer one stays
            // silent.
            if (!callback.cancelled.get() && ((AtomicReference)reference.holder).get() == callback) {
               ScanSession session = (ScanSession)reference.session;
               session.messenger.sendError(session.callId, session.errorFactory.createError("MOBILE_SCANNER_BARCODE_ERROR", message, null));
            }
         }

         return;
      }
      case 12: {
         BarcodePlugin plugin = (BarcodePlugin)this.target;
         List barcodes = (List)this.argument;
         ResultChannel pending = plugin.pendingResult;
         if (pending != null) {
            // The channel gets a two-entry map: name is "barcode" and data is the list of
            // barcodes.
            pending.success(MapsKt.mapOf(new Pair("name", "barcode"), new Pair("data", barcodes)));
         }

         // pendingResult is cleared whether or not it was set, so one pending call is answered by
         // this kind at most once.
         plugin.pendingResult = null;
         return;
      }
      case 13: {
         BarcodePlugin plugin = (BarcodePlugin)this.target;
         String message = (String)this.argument;
         ResultChannel pending = plugin.pendingResult;
         if (pending != null) {
            pending.error("MOBILE_SCANNER_BARCODE_ERROR", message, null);
         }

         // Cleared in the same way as the success path, so an error and a later success cannot
         // both reach one pending call.
         plugin.pendingResult = null;
         return;
      }
      case 14: {
         ResultChannel channel = (ResultChannel)this.target;
         Pair[] entries = new Pair[8];
         CameraState state = (CameraState)this.argument;
         entries[0] = new Pair("textureId", state.textureId);
         // size is a nested map holding width and height rather than two top-level entries.
         entries[1] = new Pair("size", MapsKt.mapOf(new Pair("width", state.width), new Pair("height", state.height)));
         entries[2] = new Pair("naturalDeviceOrientation", state.naturalDeviceOrientation);
         entries[3] = new Pair("handlesCropAndRotation", state.handlesCropAndRotation);
         entries[4] = new Pair("sensorOrientation", state.sensorOrientation);
         entries[5] = new Pair("currentTorchState", state.currentTorchState);
         entries[6] = new Pair("numberOfCameras", state.numberOfCameras);
         entries[7] = new Pair("cameraDirection", state.cameraDirection);
         channel.success(MapsKt.mapOf(entries));
         return;
      }
      case 15:
         ((Consumer)this.target).accept((ProviderEvent)this.argument);
         return;
      case 16: {
         CameraCaptureCallback callback = (CameraCaptureCallback)this.target;
         CameraCaptureSession session = (CameraCaptureSession)this.argument;
         // -1 is passed as the sequence id along with the session.
         callback.delegate.onCaptureSequenceAborted(session, -1);
         return;
      }
      case 17:
         ((CameraStateCallback)this.target).onResult((CameraResult)this.argument);
         return;
      case 18: {
         Surface surface = (Surface)this.target;
         SurfaceTexture texture = (SurfaceTexture)this.argument;
         // The Surface is released before the SurfaceTexture it was built on.
         surface.release();
         texture.release();
         return;
      }
      case 19: {
         ThreadConfinedRunner runner = (ThreadConfinedRunner)this.target;
         Runnable runnable = (Runnable)this.argument;
         ThreadLocal flag = runner.flag;
         // The thread-local flag is TRUE only while the runnable runs, so code on this thread can
         // tell it is inside this runner. Removing it in finally keeps a reused thread from
         // carrying a stale flag.
         flag.set(Boolean.TRUE);
         try {
            runnable.run();
         } finally {
            flag.remove();
         }

         return;
      }
      case 20: {
         PreviewSession session = (PreviewSession)this.target;
         PreviewSurfaceProvider provider = (PreviewSurfaceProvider)this.argument;
         // The created surface is set on the session's config and also recorded in
         // session.surfaces, keyed by its provider.
         Surface surface = provider.createSurface(session.executor, new SurfaceSupplier(1, session, provider));
         session.config.setSurface(surface);
         session.surfaces.put(provider, surface);
         return;
      }
      case 21: {
         PreviewSession session = (PreviewSession)this.target;
         SurfaceRequest request = (SurfaceRequest)this.argument;
         // The counter is raised before any surface work, so it grows even if a later step throws.
         session.surfaceCount++;
         PreviewConfig config = session.config;
         // The display and EGL context must be set up and current before a SurfaceTexture is bound
         // to the GL texture id.
         GlUtils.configure(config.display, true);
         GlUtils.prepare(config.eglContext);
         SurfaceTexture texture = new SurfaceTexture(config.defaultTextureId);
         // The texture's buffer matches the requested resolution. For a 1280x720 request, the
         // producer writes 1280x720 frames.
         texture.setDefaultBufferSize(request.resolution.getWidth(), request.resolution.getHeight());
         Surface surface = new Surface(texture);
         ExecutorHolder executor = session.executor;
         RequestCallback callback = new RequestCallback(1, session, request);
         RequestResult result;
         // Callback and executor are installed and any already-pending result is read under the
         // request's lock. A result that arrived before registration is therefore still delivered,
         // once, through the executor.
         synchronized(request.lock) {
            request.callback = callback;
            request.executor = executor;
            result = request.pendingResult;
         }

         if (result != null) {
            executor.execute(new CallbackRunnable(callback, result, 0));
         }

         // The frame callback receives the request, texture and surface, so it can act on them
         // when the requester is done with the surface.
         request.provideSurface(surface, session.executor, new PreviewFrameCallback(session, request, texture, surface));
         // The session itself receives onFrameAvailable, dispatched on the session's handler
         // thread.
         texture.setOnFrameAvailableListener(session, session.handler);
         return;
      }
      case 22: {
         PreviewSurfaceProvider provider = (PreviewSurfaceProvider)this.target;
         ((Consumer)((AtomicReference)this.argument).get()).accept(new ProviderWrapper(provider));
         return;
      }
      case 23: {
         RecordingSession session = (RecordingSession)this.target;
         SurfaceRequest request = (SurfaceRequest)this.argument;
         session.activeCount++;
         RecordingConfig config = session.config;
         boolean rotated = request.rotated;
         Size resolution = request.resolution;
         GlUtils.configure(config.display, true);
         GlUtils.prepare(config.eglContext);
         // Rotated requests bind to the rotated texture id and all others to the default one, so
         // the two streams render from different GL textures.
         int textureId = rotated ? config.rotatedTextureId : config.defaultTextureId;
         SurfaceTexture texture = new SurfaceTexture(textureId);
         texture.setDefaultBufferSize(resolution.getWidth(), resolution.getHeight());
         Surface surface = new Surface(texture);
         request.provideSurface(surface, session.executor, new RecordingSurfaceCallback(session, texture, surface));
         // Only a non-rotated request gets a frame listener. A rotated texture is just kept as
         // previewTexture and does not trigger onFrameAvailable.
         if (rotated) {
            session.previewTexture = texture;
         } else {
            session.recordTexture = texture;
            texture.setOnFrameAvailableListener(session, session.handler);
         }

         return;
      }
      case 24: {
         RecordingSession session = (RecordingSession)this.target;
         PreviewSurfaceProvider provider = (PreviewSurfaceProvider)this.argument;
         Surface surface = provider.createSurface(session.executor, new SurfaceSupplier(2, session, provider));
         session.config.setSurface(surface);
         session.surfaces.put(provider, surface);
         return;
      }
      case 25: {
         SingleShotFlag flag = (SingleShotFlag)this.target;
         ResultChannel channel = (ResultChannel)this.argument;
         // Only the first run with a given flag answers -1; later runs with the same flag do
         // nothing.
         if (!flag.fired) {
            flag.fired = true;
            channel.success(-1L);
         }

         return;
      }
      case 26: {
         XrayService service = (XrayService)this.target;
         ResultChannel channel = (ResultChannel)this.argument;
         try {
            Context context = service.context;
            // Without a context the native library directory cannot be found, and this branch ends
            // by throwing.
            if (context == null) {
               ContextHolder.requireInitialized("context");
               throw null;
            }

            String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            File file = new File(nativeLibraryDir, "libxray.so");
            if (file.exists()) {
               // The native executable is run with -version, and only the first line of its
               // standard output is sent. The process is destroyed after reading whether or not
               // reading succeeded.
               Process process = Runtime.getRuntime().exec(new String[]{file.getAbsolutePath(), "-version"});
               try (InputStream inputStream = process.getInputStream(); InputStreamReader reader = new InputStreamReader(inputStream)) {
                  channel.success(new BufferedReader(reader).readLine());
               } finally {
                  process.destroy();
               }
            } else {
               channel.success("Xray not found");
            }
         } catch (Exception e) {
            // Every handled outcome is a success reply: the version line, the not-found text, or
            // this fallback, so callers never receive an error from this kind.
            channel.success("Version unavailable");
         }

         return;
      }
      case 27: {
         ServiceHolder first = (ServiceHolder)this.target;
         ServiceHolder second = (ServiceHolder)this.argument;
         // The first holder's service is registered before the second's.
         ServiceRegistry.register((ServiceListener)first.service);
         ServiceRegistry.register((ServiceListener)second.service);
         return;
      }
      case 28: {
         CoreSnapshot snapshot = (CoreSnapshot)this.target;
         Set items = new HashSet<>();
         if (snapshot != null) {
            items.addAll(snapshot.items);
         }

         return;
      }
      default: {
         // Serves one accepted client: it reads a single command byte, handles it, then closes the
         // socket and removes it from the server's client set.
         LocalSocketServer server = (LocalSocketServer)this.target;
         LocalSocket socket = (LocalSocket)this.argument;
         try {
            try {
               // The read timeout is 2000 ms, so a silent client ties up this thread for a bounded
               // time.
               socket.setSoTimeout(2000);
               // Only peers running under this app's own uid are served. Any other peer gets no
               // reply and the socket is simply closed.
               if (socket.getPeerCredentials().getUid() == android.os.Process.myUid()) {
                  // At end of stream read returns -1, which matches no command, so nothing is sent
                  // back.
                  int command = socket.getInputStream().read();
                  // Ancillary descriptors become available only after a read. A null result is
                  // normalized to an empty array so the length checks and the closing loop work.
                  FileDescriptor[] descriptors = socket.getAncillaryFileDescriptors();
                  if (descriptors == null) {
                     descriptors = new FileDescriptor[0];
                  }

                  try {
                     // The stopped flag is checked before handling and again before writing a
                     // query answer, so a server stopped mid-request sends nothing.
                     if (!server.stopped) {
                        if (command == 68) {
                           // 'D': a length-prefixed query that carries no descriptors
                           if (descriptors.length == 0) {
                              InputStream inputStream = socket.getInputStream();
                              DataInputStream input = new DataInputStream(inputStream);
                              int length = input.readUnsignedShort();
                              // The declared length must be from 12 to 4096 inclusive. A length of
                              // 11 or 4097 throws, and the connection ends through the catch
                              // blocks below with no reply.
                              if (12 > length || length >= 4097) {
                                 throw new IllegalArgumentException("Failed requirement.");
                              }

                              byte[] query = new byte[length];
                              input.readFully(query);
                              Set allowed = server.allowedNames;
                              // A query is resolved only when the policy accepts it against the
                              // server's allowed names. A rejected query, or a missing network,
                              // gets no reply at all.
                              if (NetworkPolicy.isAllowed(query, allowed)) {
                                 Network network = NetworkProvider.getNetwork(server.networkSource);
                                 if (network != null) {
                                    byte[] answer = NetworkPolicy.resolve(network, query, allowed);
                                    if (!server.stopped) {
                                       OutputStream outputStream = socket.getOutputStream();
                                       DataOutputStream output = new DataOutputStream(outputStream);
                                       // The answer uses the same framing as the request: a 16-bit
                                       // length followed by the bytes.
                                       output.writeShort(answer.length);
                                       output.write(answer);
                                    }
                                 }
                              }
                           }
                        } else if (command == 72 || command == 80) {
                           // 'H' and 'P' carry exactly one descriptor; the reply byte is 1 when it was accepted
                           int reply = 0;
                           if (descriptors.length == 1) {
                              // The handler receives the int fd of a duplicate. The duplicate is
                              // closed after a normal return, and on a throw it is passed to
                              // ExceptionHelper with the error before rethrowing.
                              ParcelFileDescriptor descriptor = ParcelFileDescriptor.dup(descriptors[0]);
                              boolean accepted;
                              try {
                                 accepted = (Boolean)server.descriptorHandler.invoke(descriptor.getFd());
                              } catch (Throwable t) {
                                 ExceptionHelper.addSuppressed(descriptor, t);
                                 throw t;
                              }

                              descriptor.close();
                              // Any descriptor count other than one, or a false from the handler,
                              // leaves the reply at 0.
                              if (accepted) {
                                 reply = 1;
                              }
                           }

                           socket.getOutputStream().write(reply);
                           // readyLatch counts down only when an 'H' command's descriptor is
                           // accepted. An accepted 'P' does not release it.
                           if (command == 72 && reply != 0) {
                              server.readyLatch.countDown();
                           }
                        }
                     }
                  } finally {
                     // Every received descriptor is closed whatever the outcome, independently of
                     // the duplicate, and errors from closing are ignored.
                     for (FileDescriptor descriptor : descriptors) {
                        try {
                           Os.close(descriptor);
                        } catch (Throwable ignored) {
                        }
                     }
                  }
               }
            } catch (Throwable t) {
               // Any failure is passed to ExceptionHelper together with the socket and then
               // rethrown to the outer catch, which swallows Exceptions.
               ExceptionHelper.addSuppressed(socket, t);
               throw t;
            }

            // The explicit close runs only when no exception was thrown.
            socket.close();
         } catch (Exception ignored) {
         } finally {
            // The socket leaves the server's client set on both the normal and the exceptional
            // path.
            server.clients.remove(socket);
         }

         return;
      }
      }
   }
}
