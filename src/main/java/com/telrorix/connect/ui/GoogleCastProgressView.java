/*
 * Connects a Cast RemoteMediaClient to two child views inflated from a layout. Progress callbacks
 * pass the position and the seekable window through the CastTimeAdjuster before the content view
 * draws them, and status callbacks refresh the live flag and run the adjuster's status step. The
 * adjuster calls back with ad events that show or hide the ad view and the content thumb. Actions
 * from both children arrive through one shared listener, which turns them into seek or skip
 * requests on the client set by setRemoteMediaClient.
 */
package com.telrorix.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.telrorix.connect.R;
import com.telrorix.connect.ads.CastTimeAdjuster;
import com.telrorix.connect.models.RNLabels;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Progress UI of the cast controller: the content seek bar, and over it the ad countdown while the
 * receiver plays an ad break. Receiver times go through a {@link CastTimeAdjuster}, so the seek bar
 * leaves the ad breaks out and shows their markers.
 */
public class GoogleCastProgressView extends FrameLayout
    implements CastTimeAdjuster.AdEventListener, RemoteMediaClient.ProgressListener {

  /**
   * Requests from the child progress views; this view's own implementation sends each one to the
   * current client.
   */
  public interface GoogleCastProgressViewListener {
    void skipAd();

    void seekToLiveEdge();

    void seekTo(int progress);
  }

  public static final long PROGRESS_PERIOD_MS = 1000;

  private final ContentProgressView contentProgressView;
  private final AdProgressView adProgressView;
  /**
   * One adjuster serves both directions, so a seek converts a bar position back through the same
   * object that produced it.
   */
  private final CastTimeAdjuster timeAdjuster = new CastTimeAdjuster();
  /**
   * Null before a client is set or after null is passed in; each use checks it first.
   */
  @Nullable
  private RemoteMediaClient remoteMediaClient;

  private final RemoteMediaClient.Callback mediaCallback = new RemoteMediaClient.Callback() {
    @Override
    public void onStatusUpdated() {
      onMediaStatusUpdated();
    }
  };

  /**
   * Shared by both child views; each action is dropped while no client is attached.
   */
  private final GoogleCastProgressViewListener listener = new GoogleCastProgressViewListener() {
    @Override
    public void skipAd() {
      if (remoteMediaClient != null) {
        remoteMediaClient.skipAd();
      }
    }

    @Override
    public void seekToLiveEdge() {
      if (remoteMediaClient != null) {
        remoteMediaClient.seek(new MediaSeekOptions.Builder().setIsSeekToInfinite(true).build());
      }
    }

    @Override
    public void seekTo(int progress) {
      if (remoteMediaClient != null) {
        // The bar's value is turned back into a receiver position by the adjuster before the seek.
        long positionMs = timeAdjuster.scaleSeekbarToClientMs(progress);
        remoteMediaClient.seek(new MediaSeekOptions.Builder().setPosition(positionMs).build());
      }
    }
  };

  public GoogleCastProgressView(Context context) {
    this(context, null);
  }

  public GoogleCastProgressView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GoogleCastProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater.from(getContext()).inflate(R.layout.connect_google_cast_progress_view, this);
    contentProgressView = findViewById(R.id.connect_content_progress);
    adProgressView = findViewById(R.id.connect_ad_progress);
    contentProgressView.setListener(listener);
    adProgressView.setListener(listener);
    setLabels(new RNLabels());
  }

  public void setLabels(RNLabels labels) {
    adProgressView.setLabels(labels);
    contentProgressView.setLiveLabelTranslation(labels.getLabel(RNLabels.KEY_LIVE));
  }

  /**
   * Detaches the old client and resets the adjuster, then attaches the new client and pulls its
   * status at once instead of waiting for the first callback.
   */
  public void setRemoteMediaClient(@Nullable RemoteMediaClient client) {
    if (remoteMediaClient != null) {
      remoteMediaClient.removeProgressListener(this);
      remoteMediaClient.unregisterCallback(mediaCallback);
    }
    timeAdjuster.resetAll();
    remoteMediaClient = client;
    timeAdjuster.setMediaClient(client);
    if (client != null) {
      client.addProgressListener(this, PROGRESS_PERIOD_MS);
      client.registerCallback(mediaCallback);
      timeAdjuster.addListener(this);
      onMediaStatusUpdated();
    }
  }

  /**
   * Runs from the status callback and right after attaching; the adjuster's status step comes
   * before handlePendingListeners.
   */
  private void onMediaStatusUpdated() {
    if (remoteMediaClient == null) {
      return;
    }
    contentProgressView.setIsLive(remoteMediaClient.isLiveStream());
    timeAdjuster.onStatusUpdated();
    timeAdjuster.handlePendingListeners();
  }

  /**
   * Live streams use the client's approximate seekable range as the window, and other media use 0
   * to durationMs. Example: VOD with durationMs 600000 passes windowEndMs 600000, and its scaled
   * value becomes the bar's maximum.
   */
  @Override
  public void onProgressUpdated(long progressMs, long durationMs) {
    if (remoteMediaClient == null) {
      return;
    }
    boolean isLive = remoteMediaClient.isLiveStream();
    long windowStartMs = isLive ? remoteMediaClient.getApproximateLiveSeekableRangeStart() : 0;
    long windowEndMs = isLive ? remoteMediaClient.getApproximateLiveSeekableRangeEnd() : durationMs;
    timeAdjuster.onProgressUpdated(isLive, windowStartMs, windowEndMs);
    contentProgressView.onProgressUpdated(
        timeAdjuster.scaleClientToSeekbarMs(progressMs), timeAdjuster.scaleClientToSeekbarMs(windowEndMs));
  }

  // CastTimeAdjuster.AdEventListener

  @Override
  public void onInitAdState(boolean isPlayingAd) {
    // Sets the ad view from the adjuster's first report, so an ad that is already playing shows at
    // once.
    showAdProgress(isPlayingAd);
  }

  @Override
  public void onAdMarkerChanged(CastTimeAdjuster.AdMarkers adMarkers) {
    contentProgressView.updateAdMarkers(adMarkers);
  }

  @Override
  public void onAdBreakStarted(String breakId) {
    showAdProgress(true);
  }

  @Override
  public void onAdStarted(String adId, int adIndex, int totalAdCount, long durationMs, long whenSkippableMs, String clickThroughUrl) {
    adProgressView.onAdStarted(adId, adIndex, totalAdCount, durationMs, whenSkippableMs, clickThroughUrl);
  }

  @Override
  public void onAdProgressUpdated(String adId, int adIndex, int totalAdCount, long positionMs, long durationMs, long whenSkippableMs) {
    adProgressView.onAdProgressUpdated(adId, adIndex, totalAdCount, positionMs, durationMs, whenSkippableMs);
  }

  @Override
  public void onAdBreakEnded(String breakId) {
    showAdProgress(false);
  }

  /**
   * Used for the initial state and for break start and end; one flag drives both the ad view and
   * the thumb.
   */
  private void showAdProgress(boolean isPlayingAd) {
    adProgressView.setVisibility(isPlayingAd ? VISIBLE : GONE);
    // no seeking by the thumb while an ad plays
    contentProgressView.setThumbAlpha(isPlayingAd ? 0 : 255);
  }
}
