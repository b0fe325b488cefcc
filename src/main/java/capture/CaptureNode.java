/*
 * Gathers what one capture node needs: output size, input format, allowed formats, whether the
 * alternate reader is used, and two surface slots. Its three surfaces are not set by the
 * constructor.
 */
package capture;

import android.util.Size;

import core.DeferrableSurface;
import slots.SurfaceSlot;

import java.util.List;

public final class CaptureNode {
   public final Size size;
   public final int inputFormat;
   /**
    * Stored as given; the constructor does not copy the list.
    */
   public final List<Integer> formats;
   public final boolean useAlternateReader;
   public final SurfaceSlot firstSlot;
   public final SurfaceSlot secondSlot;
   /**
    * These stay null until something assigns them, so readers must expect null.
    */
   public DeferrableSurface primarySurface;
   public DeferrableSurface secondarySurface;
   public DeferrableSurface extraSurface;

   public CaptureNode(Size size, int inputFormat, List<Integer> formats, boolean useAlternateReader, SurfaceSlot firstSlot, SurfaceSlot secondSlot) {
      this.size = size;
      this.inputFormat = inputFormat;
      this.formats = formats;
      this.useAlternateReader = useAlternateReader;
      this.firstSlot = firstSlot;
      this.secondSlot = secondSlot;
   }
}
