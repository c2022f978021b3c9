/*
 * Builds the SSAI player inside a real Robolectric activity with an AppCompat theme, giving it as
 * ad view group a FrameLayout that is the activity's content view, plus ad global settings of
 * three false flags and a null. The test checks that the player's adOverlayView is the very view
 * found under the overlay id in that group. It then loads a served two-second AAC clip with no ad
 * properties and waits for ENDED. The player is released before the server's try block ends.
 */
package com.alletec.doris.ext.mediatailor.ssai;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.alletec.doris.common.ad.AdGlobalSettings;
import com.alletec.doris.common.ad.R;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.ExtTestSupport;
import com.alletec.doris.ext.ExtTestSupport.MediaServer;
import com.alletec.doris.ext.ExtTestSupport.RecordingOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The MediaTailor SSAI player. */
@RunWith(RobolectricTestRunner.class)
public class ExoDorisAmtSsaiPlayerTest {

  @Test
  public void isBuiltWithItsOverlayInTheAdViewGroupAndPlaysItsStream() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The AppCompat theme is applied before the builder gets the activity.
    activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
    FrameLayout adViewGroup = new FrameLayout(activity);
    activity.setContentView(adViewGroup);
    RecordingOutput output = new RecordingOutput();
    try (MediaServer server = new MediaServer().put("/stream.aac", ExtTestSupport.adts(2))) {
      ExoDorisAmtSsaiPlayer player = new ExoDorisAmtSsaiBuilder(activity)
          .setAdViewProvider(() -> adViewGroup)
          .setAdGlobalSettings(new AdGlobalSettings(false, false, false, null))
          .build();
      player.setDorisListener(output);

      // assertSame checks identity: the overlay the player keeps is the view that sits in the
      // group.
      assertSame(player.adOverlayView, adViewGroup.findViewById(R.id.doris_ad_overlay));

      player.load(new SourceBuilder().setUrl(server.url("/stream.aac")).build());
      // The bound is 10 s of player time for a 2 s clip.
      assertTrue(ExtTestSupport.runUntil(() -> output.reached(DorisPlayerEvent.State.ENDED), 10_000));
      player.release();
    }
  }
}
