/*
 * Builds a reply chain that ends in a channel which prints what it receives. It then runs two
 * dispatcher tasks against that chain: one with a barcode plugin and a list of one code, and one
 * with a camera state.
 */
import app.task.TaskDispatcher;
import barcode.BarcodePlugin;
import camera.CameraState;
import channel.ResultChannel;
import java.util.List;

// A caller's part: a pending barcode call and a camera state are answered, and each reply is printed.
public class Example {
   public static void main(String[] args) {
      // Only success is overridden here, and the channel is built with no next link.
      ResultChannel printer = new ResultChannel(null) {
         @Override
         public void success(Object value) {
            System.out.println("reply: " + value);
         }
      };
      BarcodePlugin plugin = new BarcodePlugin();
      // The plugin's pending result gets the printer as its next channel, so errors raised on it
      // are passed down to the printer.
      plugin.pendingResult = new ResultChannel(printer);
      new TaskDispatcher(12, plugin, List.of("4006381333931")).run();
      new TaskDispatcher(14, printer, new CameraState(1L, 1280.0, 720.0, 0, true, 90, 0, 2, 1)).run();
   }
}
