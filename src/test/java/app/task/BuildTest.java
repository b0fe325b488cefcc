/*
 * Checks that dispatch case 25, given the same SingleShotFlag twice, replies -1 through the
 * channel on its first run and nothing on the second.
 */
package app.task;

import static org.junit.Assert.assertEquals;

import channel.ResultChannel;
import holders.SingleShotFlag;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
   @Test
   public void singleShotFlagSendsMinusOneOnce() {
      List<Object> replies = new ArrayList<>();
      ResultChannel channel = new ResultChannel(null) {
         @Override
         public void success(Object value) {
            replies.add(value);
         }
      };
      SingleShotFlag flag = new SingleShotFlag();
      new TaskDispatcher(25, flag, channel).run();
      new TaskDispatcher(25, flag, channel).run();
      // The expected value is -1L, so the reply must be a boxed Long and not an Integer to be
      // equal.
      assertEquals(List.of(-1L), replies);
   }
}
