package com.alletec.doris.ext.yossai.omid;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.velnodex.admanagement.AdVerification;
import com.velnodex.admanagement.Advert;
import com.velnodex.admanagement.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Open Measurement for the adverts of a Velnodex session.
 *
 * <p>It keeps what a measurement session is made of: the video view, the player state (normal, fullscreen,
 * minimised) and the friendly obstructions laid over the ad. No Open Measurement SDK is part of this player,
 * so the verification resources of an advert cannot be executed: when the advert starts, each of its
 * verifications is reported as not executed, reason {@link #REASON_NOT_SUPPORTED}, which fires its VAST
 * {@code verificationNotExecuted} tracking.
 */
public class YoOmidAdapter {

  private static final String TAG = "YoOmidAdapter";

  /** VAST verificationNotExecuted reason: the API framework of the verification is not supported. */
  public static final int REASON_NOT_SUPPORTED = 2;

  private final ExoPlayer player;
  @Nullable private final SurfaceView videoView;
  private final List<View> friendlyObstructions = new ArrayList<>();
  private final Set<Advert> reportedAdverts = Collections.newSetFromMap(new IdentityHashMap<>());
  @Nullable private volatile Session session;
  private String playerState = "normal";

  public YoOmidAdapter(Context context, ExoPlayer player, @Nullable SurfaceView surfaceView) {
    this.player = player;
    this.videoView = surfaceView;
  }

  public synchronized void register(Session session) {
    this.session = session;
    reportedAdverts.clear();
  }

  public synchronized void unregister(@Nullable Session session) {
    if (session == null || session == this.session) {
      this.session = null;
      reportedAdverts.clear();
      friendlyObstructions.clear();
    }
  }

  public synchronized void addFriendlyObstruction(@Nullable View view, String reason) {
    if (view != null && !friendlyObstructions.contains(view)) {
      friendlyObstructions.add(view);
      Log.d(TAG, "Friendly obstruction added: " + reason);
    }
  }

  public void onPlayerEvent(DorisPlayerEvent event) {
    // The player state is only reported with the verifications; nothing else to do without a measurement SDK.
  }

  public synchronized void onAdEvent(DorisAdEvent event) {
    Session session = this.session;
    if (event.event != DorisAdEvent.Event.AD_STARTED || session == null) {
      return;
    }
    Advert advert = session.getCurrentAdvert();
    if (advert == null || !reportedAdverts.add(advert)) {
      return;
    }
    for (AdVerification verification : advert.getAdVerifications()) {
      Log.i(TAG, "Verification not executed, vendor " + verification.getVendor() + ", advert "
          + advert.getIdentifier() + ", player " + playerState + ", volume " + player.getVolume()
          + ", view " + (videoView != null) + ", obstructions " + friendlyObstructions.size());
      verification.onVerificationNotExecuted(REASON_NOT_SUPPORTED);
    }
  }

  public synchronized void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    playerState = isInPictureInPictureMode ? "minimized" : "normal";
  }

  public synchronized void onFullScreenChanged(boolean isFullScreen) {
    playerState = isFullScreen ? "fullscreen" : "normal";
  }
}
