/*
 * Checks dispatch cases that manage camera surfaces. They cover terminating a DeferrableSurface,
 * passing on an aborted capture sequence, and releasing a Surface with its SurfaceTexture. They
 * also cover preview and recording sessions that create textures for SurfaceRequests and drop
 * provider surfaces once those are released. The Texture shadow records the name, buffer size,
 * frame listener and handler each SurfaceTexture received, and texture() reaches it from a Surface
 * through ShadowSurface. The executor runs tasks inline and the handler posts to the main looper,
 * so stored values can be compared against these exact objects.
 */
package app.task;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import capture.CameraCaptureCallback;
import core.DeferrableSurface;
import executor.ExecutorHolder;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurface;
import preview.PreviewConfig;
import preview.PreviewSession;
import preview.PreviewSurfaceProvider;
import recording.RecordingConfig;
import recording.RecordingSession;
import surface.RequestResult;
import surface.SurfaceRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfacesTest.Texture.class)
public class SurfacesTest {
   // Stands in for the device's SurfaceTexture, keeping what it was given.
   @Implements(SurfaceTexture.class)
   public static class Texture {
      int name, width, height;
      boolean released;
      Object listener, handler;

      /**
       * Keeps only the texture name; the single-buffer flag is not recorded.
       */
      @Implementation protected void __constructor__(int name, boolean single) { this.name = name; }
      @Implementation protected void setDefaultBufferSize(int w, int h) { width = w; height = h; }
      @Implementation protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener l, Handler h) { listener = l; handler = h; }
      @Implementation protected void release() { released = true; }
   }

   /**
    * Runnable::run executes each task on the calling thread, so its effects are visible as soon as
    * run returns.
    */
   final ExecutorHolder executor = new ExecutorHolder(Runnable::run);
   final Handler handler = new Handler(Looper.getMainLooper());

   static Texture texture(Surface surface) {
      // Goes from the Surface to its ShadowSurface, then to the SurfaceTexture it was built from,
      // then to that texture's Texture shadow.
      return Shadow.extract(((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture());
   }

   @Test
   public void terminationDropsUseCountOrFailsWithState() {
      DeferrableSurface surface = new DeferrableSurface();
      // USE_COUNT is static, so the check is made against the value read here rather than a fixed
      // number.
      int use = DeferrableSurface.USE_COUNT.get();
      // Once closed, case 8 terminates the surface, lowers USE_COUNT by one and logs "Surface
      // terminated".
      surface.close();
      new TaskDispatcher(8, surface, "trace").run();
      assertEquals(use - 1, DeferrableSurface.USE_COUNT.get());
      List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DeferrableSurface");
      assertTrue(logs.get(logs.size() - 1).msg.contains("Surface terminated"));
      Thread.currentThread().interrupt();
      try {
         // On a new surface that is open with use count 0, case 8 is expected to throw
         // IllegalArgumentException quoting that state.
         new TaskDispatcher(8, new DeferrableSurface(), "trace").run();
         fail();
      } catch (IllegalArgumentException e) {
         assertTrue(e.getMessage().contains("[closed: false, use_count: 0]"));
      }
      logs = ShadowLog.getLogsForTag("DeferrableSurface");
      ShadowLog.LogItem warning = logs.get(logs.size() - 1);
      assertEquals(Log.WARN, warning.type);
      // Before throwing it logs a warning whose text ends with "Stack Trace:" and the trace string
      // passed to the case.
      assertTrue(warning.msg.endsWith("Stack Trace:\ntrace"));
   }

   @Test
   public void abortedSequenceReachesDelegate() {
      // An instance of the platform's concrete session class, used only to check that the same
      // session reaches the delegate.
      CameraCaptureSession session = (CameraCaptureSession) Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl");
      int[] id = {0};
      new TaskDispatcher(16, new CameraCaptureCallback(new CameraCaptureSession.CaptureCallback() {
         @Override public void onCaptureSequenceAborted(CameraCaptureSession s, int sequenceId) {
            assertSame(session, s);
            id[0] = sequenceId;
         }
      }), session).run();
      // The delegate is expected to receive sequence id -1.
      assertEquals(-1, id[0]);
   }

   @Test
   public void releasesSurfaceAndTexture() {
      SurfaceTexture texture = new SurfaceTexture(1);
      Surface surface = new Surface(texture);
      // Case 18 releases both objects: the surface becomes invalid and the texture shadow records
      // the release.
      new TaskDispatcher(18, surface, texture).run();
      assertFalse(surface.isValid());
      assertTrue(((Texture) Shadow.extract(texture)).released);
   }

   @Test
   public void sessionsKeepProviderSurfaceUntilProviderReleasesIt() {
      // The last config argument is a texture name; later tests show PreviewConfig name 7, and
      // RecordingConfig names 7 and 9 for the record and preview textures.
      PreviewSession preview = new PreviewSession(new PreviewConfig(EGL14.eglGetDisplay(0), EGL14.eglGetCurrentContext(), 1), executor, handler);
      RecordingSession recording = new RecordingSession(new RecordingConfig(EGL14.eglGetDisplay(0), EGL14.eglGetCurrentContext(), 1, 2), executor, handler);
      PreviewSurfaceProvider provider = new PreviewSurfaceProvider(new SurfaceTexture(3));
      // Case 20 maps the provider to the config's surface. Releasing the provider empties the map,
      // so the session keeps the surface only while the provider holds it.
      new TaskDispatcher(20, preview, provider).run();
      assertSame(preview.config.getSurface(), preview.surfaces.get(provider));
      provider.release();
      assertTrue(preview.surfaces.isEmpty());
      // Case 24 does the same for the recording session.
      new TaskDispatcher(24, recording, provider).run();
      assertSame(recording.config.getSurface(), recording.surfaces.get(provider));
      provider.release();
      assertTrue(recording.surfaces.isEmpty());
   }

   @Test
   public void previewSessionServesRequest() {
      PreviewSession session = new PreviewSession(new PreviewConfig(EGL14.eglGetDisplay(0), EGL14.eglGetCurrentContext(), 7), executor, handler);
      SurfaceRequest request = new SurfaceRequest(new Size(1280, 720), false);
      RequestResult result = new RequestResult();
      // The session's callback is expected to carry this RequestResult.
      request.pendingResult = result;
      new TaskDispatcher(21, session, request).run();
      assertEquals(1, session.surfaceCount);
      assertSame(executor, request.executor);
      assertSame(result, request.callback.result);
      Texture texture = texture(request.surface);
      // The new texture takes the config's name 7 and the requested 1280x720 buffer size.
      assertArrayEquals(new int[]{7, 1280, 720}, new int[]{texture.name, texture.width, texture.height});
      // The session itself listens for frames, on the main-looper handler.
      assertSame(session, texture.listener);
      assertSame(handler, texture.handler);
      // Releasing the request brings surfaceCount back to 0 and releases the texture.
      request.release();
      assertEquals(0, session.surfaceCount);
      assertTrue(texture.released);
   }

   @Test
   public void recordingSessionServesRotatedAndPlainRequests() {
      RecordingSession session = new RecordingSession(new RecordingConfig(EGL14.eglGetDisplay(0), EGL14.eglGetCurrentContext(), 7, 9), executor, handler);
      // The rotated request is 720x1280 with the flag true, while the plain request is 1280x720.
      SurfaceRequest rotated = new SurfaceRequest(new Size(720, 1280), true);
      new TaskDispatcher(23, session, rotated).run();
      new TaskDispatcher(23, session, new SurfaceRequest(new Size(1280, 720), false)).run();
      // Both requests count as active.
      assertEquals(2, session.activeCount);
      Texture preview = texture(rotated.surface);
      // The rotated request's surface comes from previewTexture, named 9, with no frame listener.
      // recordTexture, named 7, has the session as its listener.
      assertSame(preview, Shadow.extract(session.previewTexture));
      assertEquals(9, preview.name);
      assertNull(preview.listener);
      Texture record = Shadow.extract(session.recordTexture);
      assertEquals(7, record.name);
      assertSame(session, record.listener);
      // Releasing only the rotated request leaves one active.
      rotated.release();
      assertEquals(1, session.activeCount);
   }
}
