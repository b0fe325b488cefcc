/*
 * Builds MultiTask capture chains from a ConfigHolder of option pairs and checks how the parts are
 * wired: the nested chain in secondary, with image readers in primary and secondary and a
 * CaptureNode in tertiary, the quirk holder, and the formats chosen. config() always installs an
 * option unpacker that records each config it receives, unless a pair overrides it. build() uses a
 * 64x48 size and default camera characteristics. Failures are checked through the last message
 * logged under the CameraX tag.
 */
package storage;

import static org.junit.Assert.*;

import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk;
import androidx.camera.core.internal.compat.quirk.LowMemoryQuirk;
import androidx.lifecycle.f0_2;
import camera.*;
import capture.*;
import config.OptionUnpacker;
import imaging.OutputWrapper;
import java.util.*;
import keys.NameKeys;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import quirks.QuirkRegistry;

@RunWith(RobolectricTestRunner.class)
public class CapturePipelineTest {
   private final List<ConfigHolder> unpacked = new ArrayList<>();

   private ConfigHolder config(Object... pairs) {
      Map<String, Object> options = new HashMap<>();
      options.put(UseCaseKeys.OPTION_UNPACKER, (OptionUnpacker) (c, b) -> unpacked.add(c));
      // Pairs alternate key and value and are put after the unpacker, so an OPTION_UNPACKER pair
      // replaces it. An odd count throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
      return new ConfigHolder(options, ImageFormat.YUV_420_888);
   }

   private static MultiTask build(ConfigHolder config, boolean alternate) {
      return new MultiTask(config, new Size(64, 48), ShadowCameraCharacteristics.newCameraCharacteristics(), alternate);
   }

   private static ImageReader reader(Object output) {
      return ((OutputWrapper) output).holder.reader;
   }

   /**
    * Any IllegalStateException from acquireNextImage is read as a closed reader. A null image
    * still counts as open.
    */
   private static boolean open(ImageReader reader) {
      try {
         reader.acquireNextImage();
         return true;
      } catch (IllegalStateException e) {
         return false;
      }
   }

   private List<Integer> formats(Object... pairs) {
      // The formats held by the CaptureNode in quaternary of a non-alternate build with the given
      // options.
      return ((CaptureNode) build(config(pairs), false).quaternary).formats;
   }

   private static String lastLog() {
      List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CameraX");
      return logs.get(logs.size() - 1).msg;
   }

   @Test
   public void buildsDualOutputChainWhoseReadersAreDrained() {
      ConfigHolder config = config(FormatKeys.FORMAT_MODE, 1);
      MultiTask task = build(config, false);
      MultiTask chain = (MultiTask) task.secondary;
      CaptureNode node = (CaptureNode) chain.tertiary;
      ImageReader main = reader(chain.primary), second = reader(chain.secondary);
      // Building calls the unpacker exactly once, with this config.
      assertEquals(List.of(config), unpacked);
      // With FORMAT_MODE 1 the node lists RAW_SENSOR then JPEG. The main reader is JPEG, the
      // second is RAW_SENSOR, and each reader's surface is bound to the matching node surface.
      assertEquals(List.of(ImageFormat.RAW_SENSOR, ImageFormat.JPEG), node.formats);
      assertEquals(ImageFormat.JPEG, main.getImageFormat());
      assertEquals(ImageFormat.RAW_SENSOR, second.getImageFormat());
      assertSame(main.getSurface(), ((SurfaceSpec) node.primarySurface).surface);
      assertSame(second.getSurface(), ((SurfaceSpec) node.secondarySurface).surface);
      // The non-alternate build gives kind 0 to firstSlot and kind 2 to secondSlot; the alternate
      // build below gives firstSlot kind 1.
      assertEquals(0, ((CameraOpener) node.firstSlot.handler).kind);
      assertEquals(2, ((CameraOpener) node.secondSlot.handler).kind);
      assertFalse(((QuirkHolder) task.tertiary).incorrectJpegMetadata);
      // Five frames are posted to the main reader's surface. acquireNextImage then returns null,
      // so every posted frame was already acquired.
      for (int i = 0; i < 5; i++) {
         Surface surface = main.getSurface();
         surface.unlockCanvasAndPost(surface.lockCanvas(null));
      }
      assertNull(main.acquireNextImage());
   }

   @Test
   public void formatsReaderPathAndQuirks() {
      // An explicit FORMAT wins over FORMAT_ALT. A FORMAT_ALT of JPEG_R or RAW_SENSOR is kept as
      // it is, while YUV_420_888 as FORMAT_ALT gives JPEG.
      assertEquals(List.of(ImageFormat.YUV_420_888), formats(ConfigHolder.FORMAT, ImageFormat.YUV_420_888, FormatKeys.FORMAT_ALT, ImageFormat.RAW_SENSOR));
      assertEquals(List.of(ImageFormat.JPEG_R), formats(FormatKeys.FORMAT_ALT, ImageFormat.JPEG_R));
      assertEquals(List.of(ImageFormat.RAW_SENSOR), formats(FormatKeys.FORMAT_ALT, ImageFormat.RAW_SENSOR));
      assertEquals(List.of(ImageFormat.JPEG), formats(FormatKeys.FORMAT_ALT, ImageFormat.YUV_420_888));

      // With no options the chain has only a YUV_420_888 main reader and no second reader.
      MultiTask chain = (MultiTask) build(config(), false).secondary;
      assertEquals(ImageFormat.YUV_420_888, reader(chain.primary).getImageFormat());
      assertNull(chain.secondary);

      QuirkSet quirks = new QuirkSet(List.of(new LowMemoryQuirk(), new IncorrectJpegMetadataQuirk()));
      // QuirkRegistry.instance is static, so the previous value is restored in finally for the
      // other tests.
      QuirkSet before = QuirkRegistry.instance;
      QuirkRegistry.instance = quirks;
      try {
         MultiTask task = build(config(FormatKeys.FORMAT_MODE, 1), true);
         chain = (MultiTask) task.secondary;
         CaptureNode node = (CaptureNode) chain.tertiary;
         // With both quirks installed and alternate set, the main output holder is an f0_2 of kind
         // 6. The reader stays YUV_420_888 with no second reader or surface, even though
         // FORMAT_MODE is 1.
         assertEquals(6, ((f0_2) ((OutputWrapper) chain.primary).holder).kind);
         assertEquals(ImageFormat.YUV_420_888, reader(chain.primary).getImageFormat());
         assertNull(chain.secondary);
         assertNull(node.secondarySurface);
         assertEquals(1, ((CameraOpener) node.firstSlot.handler).kind);
         assertSame(quirks, ((QuirkHolder) task.tertiary).quirks);
         assertTrue(((QuirkHolder) task.tertiary).incorrectJpegMetadata);
      } finally {
         QuirkRegistry.instance = before;
      }
   }

   @Test
   public void buildFailures() throws Exception {
      // A null unpacker logs which target lacks one and then throws NullPointerException. The
      // message uses TARGET_NAME when it is given and the config's toString otherwise.
      assertThrows(NullPointerException.class, () -> build(config(UseCaseKeys.OPTION_UNPACKER, null, NameKeys.TARGET_NAME, "Capture"), false));
      assertEquals("Implementation is missing option unpacker for Capture", lastLog());
      ConfigHolder unnamed = config(UseCaseKeys.OPTION_UNPACKER, null);
      assertThrows(NullPointerException.class, () -> build(unnamed, false));
      assertEquals("Implementation is missing option unpacker for " + unnamed, lastLog());
      // An EXTRA option is logged as "Unsupported option" before the NullPointerException.
      assertThrows(NullPointerException.class, () -> build(config(ConfigHolder.EXTRA, 1), false));
      assertEquals("Unsupported option", lastLog());

      Throwable[] failure = new Throwable[1];
      // Building off the main thread throws IllegalStateException. The result is carried out
      // through the array and checked after join.
      Thread thread = new Thread(() -> failure[0] = assertThrows(IllegalStateException.class, () -> build(config(), false)));
      thread.start();
      thread.join();
      assertNotNull(failure[0]);
   }

   @Test
   public void bindSurfacesClosesEachSurfaceAndReleasesItsOutput() throws Exception {
      MultiTask task = build(config(FormatKeys.FORMAT_MODE, 1), false);
      MultiTask chain = (MultiTask) task.secondary;
      CaptureNode node = (CaptureNode) task.quaternary;
      // A third surface with a null surface, using the node's size and input format, so that
      // bindSurfaces must terminate it as well.
      node.extraSurface = new SurfaceSpec(null, node.size, node.inputFormat);
      ImageReader main = reader(chain.primary), second = reader(chain.secondary);
      task.bindSurfaces();
      assertTrue(node.extraSurface.terminationFuture.isDone());
      // The readers may close after bindSurfaces returns, so this polls up to 500 times at 10 ms,
      // about 5 seconds, until neither reports open.
      for (int i = 0; i < 500 && (open(main) || open(second)); i++) Thread.sleep(10);
      assertFalse(open(main) || open(second));
   }
}
