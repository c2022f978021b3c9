/*
 * Drives a PictureInPictureController against an activity that only keeps the picture-in-picture
 * parameters it receives, on a shadow package manager that reports picture-in-picture support.
 * Each playback change rebuilds the single remote action, and the test reads its title and enabled
 * state back from the kept parameters. The action's pending intents are then sent and the main
 * looper is idled so the broadcasts reach the controller, whose listener records play, pause and
 * mode changes in order.
 */
package com.alletec.doris.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alletec.doris.entity.VideoType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Picture-in-picture play/pause action, its broadcast and the listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PictureInPictureControllerTest {

  @Test
  public void pipActionFollowsPlaybackAndReachesTheListenersInPipMode() throws Exception {
    PipActivity activity = Robolectric.buildActivity(PipActivity.class).setup().get();
    // Reports the picture-in-picture system feature as present.
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    List<String> calls = new ArrayList<>();
    PictureInPictureController controller = new PictureInPictureController();
    controller.addEventListener(new PictureInPictureController.EventListener() {
      @Override
      public void onPictureInPicturePlay() {
        calls.add("play");
      }

      @Override
      public void onPictureInPicturePause() {
        calls.add("pause");
      }

      @Override
      public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        calls.add("mode " + isInPictureInPictureMode);
      }
    });
    // Enabled and allowed to enter, so playback changes publish parameters that the activity
    // keeps.
    controller.setEnabled(true);
    controller.setCanEnterInPictureInPicture(true);

    // Playing VOD: the action offers Pause and is enabled.
    controller.onIsPlayingChanged(activity, true, VideoType.VOD);
    RemoteAction pause = action(activity);
    assertEquals("Pause", pause.getTitle().toString());
    assertTrue(pause.isEnabled());

    // Paused LIVE: the action offers Play but is disabled.
    controller.onIsPlayingChanged(activity, false, VideoType.LIVE);
    RemoteAction play = action(activity);
    assertEquals("Play", play.getTitle().toString());
    assertFalse(play.isEnabled());

    // Entering picture-in-picture is the first call the listener records, as mode true.
    controller.onPictureInPictureModeChanged(activity, true);
    assertTrue(controller.isInPictureInPictureMode());
    // The Pause action captured earlier is still the one sent; idling the main looper delivers its
    // broadcast.
    pause.getActionIntent().send();
    shadowOf(Looper.getMainLooper()).idle();
    controller.onActivityStopped();

    controller.onPictureInPictureModeChanged(activity, false);
    play.getActionIntent().send();
    shadowOf(Looper.getMainLooper()).idle();
    // Two pauses are expected while still in picture-in-picture, across the delivered pause
    // broadcast and onActivityStopped; the Play broadcast sent after leaving adds no call.
    assertEquals(List.of("mode true", "pause", "pause", "mode false"), calls);
  }

  private static RemoteAction action(PipActivity activity) {
    // Takes the first action; params stays null until the controller has set parameters.
    return activity.params.getActions().get(0);
  }

  /** Keeps the picture-in-picture parameters it is given. */
  public static class PipActivity extends Activity {
    /**
     * Holds the last parameters passed in, replaced on each call.
     */
    PictureInPictureParams params;

    @Override
    public void setPictureInPictureParams(PictureInPictureParams params) {
      this.params = params;
    }
  }
}
