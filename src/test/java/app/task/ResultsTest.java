/*
 * Checks dispatch cases that pass a value on. Listener cases hand an event to its callback.
 * Channel cases reply through a chain of ResultChannels ending in end. Scanner and barcode cases
 * reply only while their state allows it. The shared end channel records success values as they
 * are and errors as a [code, message, details] list, so each expectation compares replies in the
 * order they arrived.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import barcode.BarcodePlugin;
import camera.CameraState;
import channel.ResultChannel;
import event.ScanEvent;
import font.Callback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import preview.PreviewSurfaceProvider;
import reference.ScanReference;
import scanner.ScannerHolder;
import scanning.ScanCallback;
import scanning.ScanErrorFactory;
import scanning.ScanMessenger;
import scanning.ScanSession;
import service.ServiceClient;
import state.CameraResult;
import state.CameraStateCallback;
import surface.ProviderEvent;
import surface.ProviderWrapper;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
   final List<Object> replies = new ArrayList<>();
   final ResultChannel end = new ResultChannel(null) {
      @Override
      public void success(Object value) {
         replies.add(value);
      }

      @Override
      public void error(String code, String message, Object details) {
         replies.add(Arrays.asList(code, message, details));
      }
   };

   @Test
   public void eventsReachTheirListeners() {
      // A raw Consumer, so that the same replies::add reference can be used by cases 15 and 22.
      Consumer consumer = replies::add;
      ScanEvent event = new ScanEvent();
      ProviderEvent providerEvent = new ProviderEvent();
      CameraResult result = new CameraResult();
      PreviewSurfaceProvider provider = new PreviewSurfaceProvider(new SurfaceTexture(0));
      new TaskDispatcher(0, (Callback) replies::add, Typeface.DEFAULT).run();
      new TaskDispatcher(2, (ServiceClient) replies::add, event).run();
      new TaskDispatcher(15, consumer, providerEvent).run();
      new TaskDispatcher(17, (CameraStateCallback) replies::add, result).run();
      // Case 22 is expected to wrap provider in a ProviderWrapper and pass it to the consumer held
      // in the AtomicReference, which makes it the fifth reply.
      new TaskDispatcher(22, provider, new AtomicReference<>(consumer)).run();
      assertEquals(List.of(Typeface.DEFAULT, event, providerEvent, result), replies.subList(0, 4));
      assertEquals(provider, ((ProviderWrapper) replies.get(4)).provider);
   }

   @Test
   public void channelsReplyThroughTheirChain() {
      // A ResultChannel built on end forwards to it, and two levels of nesting still deliver the
      // list unchanged.
      new TaskDispatcher(1, new ResultChannel(end), "value").run();
      new TaskDispatcher(3, new ResultChannel(new ResultChannel(end)), new ArrayList<>(List.of(1, 2))).run();
      // Case 14 turns the CameraState into a map. The expected text shows the nine constructor
      // arguments become textureId, a width/height size map and the remaining named fields, in
      // that order.
      new TaskDispatcher(14, end, new CameraState(7L, 640.0, 480.0, 0, true, 90, 1, 2, 0)).run();
      assertEquals("[value, [1, 2], {textureId=7, size={width=640.0, height=480.0}, naturalDeviceOrientation=0, "
            + "handlesCropAndRotation=true, sensorOrientation=90, currentTorchState=1, numberOfCameras=2, cameraDirection=0}]",
            replies.toString());
   }

   @Test
   public void scannerSendsOnlyFromTheHeldCallback() {
      ScanMessenger messenger = new ScanMessenger() {
         public void sendResult(long callId, Object result) {
            replies.add(List.of(callId, result));
         }

         public void sendError(long callId, Object error) {
            replies.add(List.of(callId, error));
         }
      };
      // The ScanSession carries call id 5, so every reply that gets through is tagged 5.
      ScanReference reference = new ScanReference(new ScanSession(messenger, 5L, new ScanErrorFactory()));
      ScannerHolder holder = new ScannerHolder();
      // No callback is held yet, so "none" sends nothing.
      new TaskDispatcher(10, holder, "none").run();
      holder.callback = new ScanCallback(reference);
      // The callback is set but reference.holder does not hold it yet, so both "stale" calls are
      // dropped.
      new TaskDispatcher(10, holder, "stale").run();
      new TaskDispatcher(11, holder, "stale").run();
      reference.holder.set(holder.callback);
      // Once reference.holder holds the callback, both calls go through. The error becomes a map
      // with code MOBILE_SCANNER_BARCODE_ERROR.
      new TaskDispatcher(10, holder, "code").run();
      new TaskDispatcher(11, holder, "boom").run();
      holder.callback.cancelled.set(true);
      // After cancelled is set, both "late" calls are dropped.
      new TaskDispatcher(10, holder, "late").run();
      new TaskDispatcher(11, holder, "late").run();
      assertEquals("[[5, code], [5, {code=MOBILE_SCANNER_BARCODE_ERROR, message=boom, details=null}]]", replies.toString());
   }

   @Test
   public void barcodeRepliesAnswerThePendingResultOnce() {
      BarcodePlugin plugin = new BarcodePlugin();
      plugin.pendingResult = end;
      // Case 12 answers pendingResult with a name/data map and clears it, so the second list "b"
      // finds null and is dropped.
      new TaskDispatcher(12, plugin, List.of("a")).run();
      new TaskDispatcher(12, plugin, List.of("b")).run();
      plugin.pendingResult = new ResultChannel(end);
      // Case 13 also answers only once, with an error sent through the forwarding channel, and
      // leaves pendingResult null.
      new TaskDispatcher(13, plugin, "boom").run();
      new TaskDispatcher(13, plugin, "again").run();
      assertNull(plugin.pendingResult);
      assertEquals("[{name=barcode, data=[a]}, [MOBILE_SCANNER_BARCODE_ERROR, boom, null]]", replies.toString());
   }
}
