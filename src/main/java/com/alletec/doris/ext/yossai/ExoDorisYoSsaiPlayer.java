/*
 * Plays sources that carry YoSsaiProperties through a server-side ad-insertion Session, built on
 * top of the ExoDoris player. load picks a playback mode from the source, creates a Session from
 * the manifest URL, and only then passes the session's playback URL to the base player. While
 * playing, YoTimeManager translates between seekbar positions, session playhead time and player
 * positions, so seeks, resume positions, durations and ad skips all pass through it. Base player
 * and ad events reach this class first and are then forwarded to the registered output,
 * YoSsaiEventObserver and, when enabled, YoOmidAdapter. Sources without YoSsaiProperties, or whose
 * video type matches no mode, fall back to plain base playback.
 */
package com.alletec.doris.ext.yossai;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.endeavor.TimelineAdjuster;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.beacon.BeaconManager;
import com.alletec.doris.common.ad.AdChoicesTvListener;
import com.alletec.doris.common.ad.AdGlobalSettings;
import com.alletec.doris.common.ad.sdk.Advert.ClickThrough;
import com.alletec.doris.common.ad.sdk.Advert.VastIcon;
import com.alletec.doris.common.ad.ui.DorisAdOverlayFactory;
import com.alletec.doris.common.ad.ui.DorisAdOverlayView;
import com.alletec.doris.common.ad.util.AdUtil;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.entity.YoSsaiProperties;
import com.alletec.doris.ext.yossai.internal.YoTimeManager;
import com.alletec.doris.ext.yossai.omid.AdMeasureLayout;
import com.alletec.doris.ext.yossai.omid.YoOmidAdapter;
import com.alletec.doris.internal.ResumePositionHandler;
import com.alletec.doris.pip.PictureInPictureController;
import com.alletec.doris.plugin.Plugin;
import com.velnodex.admanagement.Advert;
import com.velnodex.admanagement.EventListener;
import com.velnodex.admanagement.IndustryIcon;
import com.velnodex.admanagement.LinearCreative;
import com.velnodex.admanagement.PlaybackEventHandler;
import com.velnodex.admanagement.Session;
import com.velnodex.admanagement.SessionDVRLive;
import com.velnodex.admanagement.SessionFactory;
import com.velnodex.admanagement.SessionLive;
import com.velnodex.admanagement.SessionVOD;

import java.util.List;

import okhttp3.Interceptor;

/**
 * Registers itself as the base class's DorisPlayerOutput and keeps the caller's listener in
 * output, so every player and ad event passes through this class before the caller sees it.
 */
public class ExoDorisYoSsaiPlayer extends ExoDoris implements DorisPlayerOutput,
    PictureInPictureController.EventListener,
    DorisAdOverlayView.Listener,
    AdMeasureLayout.Callback {

  private static final String TAG = ExoDorisYoSsaiPlayer.class.getSimpleName();

  /**
   * Fixed at construction from the context. It picks the overlay variant and decides whether an
   * AdChoices click opens a URL or goes to adChoicesTvListener.
   */
  private final boolean isOnTv;
  private final int yoLogFlags;
  private final DorisAdOverlayView adOverlayView;
  private final YoSsaiEventObserver yoObserver;
  private final YoTimeManager yoTimeManager;
  private final PictureInPictureController pipController;
  private final AdChoicesTvListener adChoicesTvListener;
  /**
   * Created only when adGlobalSettings enables OM SDK measurement, so every use below first checks
   * for null.
   */
  @Nullable
  private YoOmidAdapter omidAdapter;

  /**
   * Assigned only by setDorisListener, which swaps a null listener for DUMMY_PLAYER_OUTPUT.
   */
  private DorisPlayerOutput output;
  /**
   * Set by the session-created callback. releaseVelnodex shuts it down and sets it back to null.
   */
  private Session yoSession;
  private YoSsaiPlayerAdapter yoAdapter;
  /**
   * Recomputed by onLoadSource on every load. NONE means the source plays without a Session.
   */
  private Session.PlaybackMode playbackMode;
  private Source source;
  /**
   * Kept so that the deferred base load in initialisePlayer uses the same flag that was passed to
   * load.
   */
  private boolean resetPosition;
  /**
   * Stays false from each load until onFirstTimeline runs. While it is false, resume positions are
   * reported as pending.
   */
  private boolean timelineReady;

  public ExoDorisYoSsaiPlayer(Context context, boolean autoPlay, String userAgent, int loadBufferMs,
      long httpTimeoutMs, long seekForwardIncrementMs, long seekBackIncrementMs, boolean enableManifestScte35,
      float initialVolume, PlaybackQuality playbackQuality, List<Plugin> plugins, SurfaceView surfaceView,
      DefaultTrackSelector.Parameters trackSelectorParameters, RenderersFactory renderersFactory, Clock clock,
      Interceptor interceptor, CmcdConfiguration.Factory cmcdFactory, TracksPolicy tracksPolicy,
      AdViewProvider adViewProvider, AdGlobalSettings adGlobalSettings,
      AdChoicesTvListener adChoicesTvListener, int yoLogFlags, BeaconManager beaconManager) {
    super(
        context,
        autoPlay,
        userAgent,
        loadBufferMs,
        httpTimeoutMs,
        seekForwardIncrementMs,
        seekBackIncrementMs,
        enableManifestScte35,
        initialVolume,
        playbackQuality,
        plugins,
        surfaceView,
        trackSelectorParameters,
        renderersFactory,
        clock,
        interceptor,
        cmcdFactory,
        tracksPolicy,
        beaconManager);

    isOnTv = Util.isTv(context);
    this.yoLogFlags = yoLogFlags;

    adOverlayView = DorisAdOverlayFactory.createView(isOnTv, adViewProvider.getAdViewGroup(), adGlobalSettings);
    yoTimeManager = new YoTimeManager(this);
    // The first argument is true only on a TV when no AdChoicesTvListener was supplied.
    yoObserver = new YoSsaiEventObserver(isOnTv && adChoicesTvListener == null, adHandler, adOverlayView, yoTimeManager);
    pipController = PictureInPictureController.getInstance();
    pipController.addEventListener(this);
    this.adChoicesTvListener = adChoicesTvListener;

    // Calls the base setter directly, skipping this class's override, so the base player reports
    // to onPlayerEvent and onAdEvent here while output stays the caller's listener.
    super.setDorisListener(this);
    adOverlayView.setListener(this);
    if (adGlobalSettings != null && adGlobalSettings.isOmSdkEnabled) {
      // getExoPlayer can be used here because the super constructor has already run.
      omidAdapter = new YoOmidAdapter(context, getExoPlayer(), surfaceView);
    }
    // Adds a measuring layout to the ad view group with this class as its Callback.
    AdMeasureLayout.Companion.attachToParent(adViewProvider.getAdViewGroup(), this);
  }

  public YoSsaiEventObserver getYoObserver() {
    return yoObserver;
  }

  /**
   * Installs the adjuster in timelineConverter, then sends TIMELINE_ADJUSTER_CHANGED to output.
   * Off the main looper the send is posted through the overlay view, so the listener is called on
   * the main thread.
   */
  public void dispatchPlayerEvent(TimelineAdjuster timelineAdjuster) {
    timelineConverter.setTimelineAdjuster(timelineAdjuster);
    DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.TIMELINE_ADJUSTER_CHANGED);
    event.details.timelineAdjuster = timelineAdjuster;
    if (AdUtil.isInMainLooper()) {
      output.onPlayerEvent(event);
    } else {
      adOverlayView.post(() -> output.onPlayerEvent(event));
    }
  }

  @Override
  public void load(Source source, boolean resetPosition) {
    // Resetting here keeps resume seeks pending until the new session's first timeline arrives.
    timelineReady = false;
    onLoadSource(source, resetPosition);
    // With a YoSsaiProperties video type that matches VOD, the base load is deferred until the
    // Session supplies a playback URL. With NONE, the source loads directly.
    if (playbackMode != Session.PlaybackMode.NONE) {
      initialiseVelnodex();
    } else {
      super.load(source, resetPosition);
    }
  }

  @Override
  public void setDorisListener(DorisPlayerOutput listener) {
    output = listener == null ? DUMMY_PLAYER_OUTPUT : listener;
  }

  @Override
  public void play() {
    super.play();
    // YoTimeManager is told after the base player resumes. AD_RESUMED is sent only while an ad is
    // playing.
    yoTimeManager.onPlayerResumed();
    if (isPlayingAd()) {
      yoObserver.dispatchAdEvent(DorisAdEvent.Event.AD_RESUMED, null, yoSession);
    }
  }

  @Override
  public void pause() {
    super.pause();
    yoTimeManager.onPlayerPaused();
    if (isPlayingAd()) {
      yoObserver.dispatchAdEvent(DorisAdEvent.Event.AD_PAUSED, null, yoSession);
    }
  }

  @Override
  public void seekTo(long positionMs) {
    // User seeks are ignored while an ad is playing.
    if (isPlayingAd()) {
      return;
    }

    // For live modes TIME_UNSET is passed straight to ExoPlayer. For VOD it is treated as a seek
    // to the start.
    if (positionMs == C.TIME_UNSET) {
      if (playbackMode != Session.PlaybackMode.VOD) {
        getExoPlayer().seekTo(positionMs);
        return;
      }
      positionMs = 0;
    }

    // For example, with a duration of 600000 ms, a request for 700000 ms is logged and dropped.
    if (positionMs < 0 || positionMs > getDuration()) {
      Log.i(TAG, String.format("Manually seek ignore, invalid position %.3f, %s",
          AdUtil.msToS(positionMs), yoTimeManager.getTimelineString()));
      return;
    }

    Source source = this.source;
    // The limited seek range first maps the seekbar position onto the timeline. YoTimeManager then
    // maps that onto session playhead time.
    long seekPositionMs = LimitedSeekRange
        .scaleSeekbarToTimelineMs(positionMs, source == null ? null : source.getLimitedSeekRange())
        .getPositionMs();
    long seekPlayheadMs = yoTimeManager.scaleSeekbarToYoTimeMs(seekPositionMs);
    Log.i(TAG, String.format("Manually seek processing, position (%.3f -> %.3f), playhead %.3f, seekFromPlayhead %.3f, %s",
        AdUtil.msToS(positionMs), AdUtil.msToS(seekPositionMs), AdUtil.msToS(seekPlayheadMs),
        (seekPositionMs == 0) ? -1 : AdUtil.msToS(yoTimeManager.scaleSeekbarToYoTimeMs(getExoPlayer().getCurrentPosition())),
        yoTimeManager.getTimelineString()));
    // Passes -1 when seeking to the very start and TIME_UNSET otherwise. The playhead it returns
    // can differ from the one requested, and that returned playhead is the one converted back to a
    // player position.
    long seekToPlayheadMs = yoTimeManager.onPlayerSeekTo((seekPositionMs == 0) ? -1 : C.TIME_UNSET, seekPlayheadMs);
    long seekToPositionMs = yoTimeManager.getSeekPositionMs(seekToPlayheadMs);
    // Stays on the current media item and moves only within it.
    getExoPlayer().seekTo(getExoPlayer().getCurrentMediaItemIndex(), seekToPositionMs);
    // The time manager is told of the seek after ExoPlayer has been asked to seek, with zapping
    // false.
    yoTimeManager.onPlayerDidSeek(false, seekToPlayheadMs);
    Log.i(TAG, String.format("Manually seek done, position %.3f, playhead %.3f, seekToPlayhead %.3f, seekToPosition %.3f, %s",
        AdUtil.msToS(seekPositionMs), AdUtil.msToS(seekPlayheadMs), AdUtil.msToS(seekToPlayheadMs), AdUtil.msToS(seekToPositionMs),
        yoTimeManager.getTimelineString()));
  }

  @Override
  public long getContentPositionInTimeline() {
    // While a snap seek is pending, the pending target converted to the timeline is reported
    // instead of the player's actual position.
    return (yoTimeManager.getPendingSnapSeekMs() != C.TIME_UNSET)
        ? yoTimeManager.scaleYoTimeToTimelineMs(yoTimeManager.getPendingSnapSeekMs())
        : super.getContentPositionInTimeline();
  }

  @Override
  public long getDurationInTimeline(boolean includeWatchedPostRoll) {
    // When true, takes ExoPlayer's raw duration and lets YoTimeManager adjust it for a post-roll
    // that has already been watched. When false, it defers to the base class.
    if (includeWatchedPostRoll) {
      long positionMs = getExoPlayer().getDuration();
      return yoTimeManager.getPositionExcludeWatchedPostRoll(positionMs);
    } else {
      return super.getDurationInTimeline(false);
    }
  }

  @Override
  public long scaleResumePositionToTimelineMs(long resumePositionMs) {
    // Unset positions, and sources without a Session, use the base mapping.
    if (resumePositionMs == C.TIME_UNSET || playbackMode == Session.PlaybackMode.NONE) {
      return super.scaleResumePositionToTimelineMs(resumePositionMs);
    }
    // in Session callback or in first period
    if (!timelineReady || getExoPlayer().isPlayingAd()) {
      // The pending result defers the resume. onFirstTimeline later calls maybeSeekToResume so it
      // can be retried.
      return ResumePositionHandler.RESUME_PENDING;
    }
    // timeline scaled by velnodex, in this case just use system default
    if (yoTimeManager.isDynamicUpdate()) {
      return super.scaleResumePositionToTimelineMs(resumePositionMs);
    }

    Source source = this.source;
    long seekPositionMs = LimitedSeekRange
        .scaleSeekbarToTimelineMs(resumePositionMs, source == null ? null : source.getLimitedSeekRange())
        .getPositionMs();
    long seekPlayheadMs = yoTimeManager.scaleSeekbarToYoTimeMs(seekPositionMs);
    Log.i(TAG, String.format("Resume processing, position (%.3f -> %.3f), playhead %.3f, %s",
        AdUtil.msToS(resumePositionMs), AdUtil.msToS(seekPositionMs), AdUtil.msToS(seekPlayheadMs),
        yoTimeManager.getTimelineString()));
    // Unlike seekTo, this always passes -1 and issues no seek itself. The time manager is told of
    // the seek before it happens, and the player position is returned to the caller.
    long seekToPlayheadMs = yoTimeManager.onPlayerSeekTo(-1, seekPlayheadMs);
    long seekToPositionMs = yoTimeManager.getSeekPositionMs(seekToPlayheadMs);
    yoTimeManager.onPlayerDidSeek(false, seekToPlayheadMs);
    Log.i(TAG, String.format("Resume done, position %.3f, playhead %.3f, seekToPlayhead %.3f, seekToPosition %.3f, %s",
        AdUtil.msToS(seekPositionMs), AdUtil.msToS(seekPlayheadMs), AdUtil.msToS(seekToPlayheadMs), AdUtil.msToS(seekToPositionMs),
        yoTimeManager.getTimelineString()));
    return seekToPositionMs;
  }

  /**
   * Marks the session timeline as available and retries any resume that was deferred as pending.
   */
  public void onFirstTimeline() {
    timelineReady = true;
    // wait for session timeline and timeline adjuster
    resumeHandler.maybeSeekToResume();
  }

  @Override
  public void release() {
    // Tears down in order: time manager, PiP listener, Session, then the base player.
    yoTimeManager.release();
    pipController.removeEventListener(this);
    releaseVelnodex();
    super.release();
  }

  @Override
  public void onPlayerEvent(DorisPlayerEvent event) {
    // Every event goes to the caller first, whatever its type.
    output.onPlayerEvent(event);

    if (event.event == DorisPlayerEvent.Event.POSITION_CHANGED) {
      // On each position update, the observer refreshes, the current ad markers are pushed to
      // adHandler under the session id with type YO_SSAI, and YoTimeManager receives the new
      // position.
      yoObserver.onPlayheadUpdate();
      DorisAdEvent.AdMarkers adMarkers = yoTimeManager.getCurrentAdMarkers();
      if (adMarkers != null) {
        adHandler.setExtraAdGroupMarkers(yoTimeManager.getSessionId(), DorisAdEvent.AdType.YO_SSAI,
            adMarkers.adGroupTimesMs, adMarkers.playedAdGroups);
      }
      yoTimeManager.onPositionChanged(event.details.currentPosition);
    }

    if (omidAdapter != null) {
      omidAdapter.onPlayerEvent(event);
    }
  }

  @Override
  public void onAdEvent(DorisAdEvent event) {
    output.onAdEvent(event);

    if (omidAdapter != null) {
      omidAdapter.onAdEvent(event);
    }
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    // Entering PiP always hides the overlay. Leaving PiP shows it again only if it is still
    // enabled, so an overlay disabled by a skip stays hidden.
    if (isInPictureInPictureMode) {
      adOverlayView.hide();
    } else if (adOverlayView.isOverlayEnabled()) {
      adOverlayView.show();
    }

    if (omidAdapter != null) {
      omidAdapter.onPictureInPictureModeChanged(isInPictureInPictureMode);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    if (omidAdapter != null) {
      // Landscape orientation is reported to the measurement adapter as full screen.
      omidAdapter.onFullScreenChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
  }

  @Override
  public void onLearnMoreClick(View v) {
    // Walks session, advert and creative in turn. If any of them, or the click-through URL, is
    // missing, the click does nothing.
    Advert advert = yoSession == null ? null : yoSession.getCurrentAdvert();
    LinearCreative creative = advert == null ? null : advert.getLinearCreative();
    String learnMoreUrl = creative == null ? null : creative.getClickThroughUrl();
    if (learnMoreUrl != null) {
      // The creative is notified and AD_CLICKED is dispatched before the URL is opened.
      creative.onClickThrough();
      DorisAdEvent event = yoObserver.dispatchAdEvent(DorisAdEvent.Event.AD_CLICKED, null, yoSession);
      Log.i(TAG, "Advert clicked, " + event.details.adId);
      adOverlayView.openClickThroughUrl(learnMoreUrl);
    }
  }

  @Override
  public void onSkipClick(View v) {
    // For example, if the current ad fragment ends at 30000 ms, the fragment at 30000 is content,
    // and a snap seek to 120000 is pending, then seekTo becomes 120000 with zapping. Otherwise
    // seekTo is 30000.
    long currentPosition = yoTimeManager.getCurrentPositionMs();
    YoTimeManager.YoTimeFragment currentFragment = yoTimeManager.getCurrentFragment(currentPosition);
    // Looks up the fragment that starts where the current one ends. If that fragment is also an
    // ad, the skip moves into it and the overlay stays active.
    YoTimeManager.YoTimeFragment toPositionFragment = yoTimeManager.getCurrentFragment(currentFragment.endTimeMs);
    long snapPosition = !toPositionFragment.isAd ? yoTimeManager.getPendingSnapSeekMs() : C.TIME_UNSET;
    boolean zapping = snapPosition != C.TIME_UNSET;
    long seekTo = zapping ? snapPosition : currentFragment.endTimeMs;
    // The Session is told about the skip and its target before the player seeks.
    yoSession.onPlayerEvent(PlaybackEventHandler.PlayerEvent.ADVERT_SKIP, seekTo);
    if (!toPositionFragment.isAd) { // if seek to the content, skip the ad
      yoObserver.inactiveCurrentBreak(yoSession);
      adOverlayView.setOverlayEnabled(false);
      adOverlayView.hide();
    }
    // Converts the session playhead target into an ExoPlayer position.
    getExoPlayer().seekTo(yoTimeManager.getSeekPositionMs(seekTo));

    DorisAdEvent event = yoObserver.dispatchAdEvent(DorisAdEvent.Event.AD_SKIPPED, null, yoSession);
    Log.i(TAG, String.format("Advert skipped, %s, playhead %.3f, %s, ad [%.3f, %.3f], seekTo %.3f",
        event.details.adId, AdUtil.msToS(currentPosition), yoTimeManager.getTimelineString(),
        AdUtil.msToS(currentFragment.startTimeMs), AdUtil.msToS(currentFragment.endTimeMs), AdUtil.msToS(seekTo)));

    // Reported after the seek, passing the zapping flag so the time manager knows whether a snap
    // target was used.
    yoTimeManager.onPlayerDidSeek(zapping, seekTo);
    adOverlayView.enableSkip(false);
  }

  @Override
  public void onAdChoicesClick(View v) {
    IndustryIcon yoAdChoices = yoObserver.getAdChoices();
    VastIcon adChoices = yoObserver.getCommonAdChoices();
    // Both the session's icon and its common VastIcon form are needed.
    if (yoAdChoices == null || adChoices == null) {
      return;
    }

    // Off TV, a non-empty click-through opens its URL. On TV, the fallback image goes to
    // adChoicesTvListener, but only if the listener exists and the fallback is not empty. In every
    // other case nothing happens.
    if (!isOnTv && !ClickThrough.isEmpty(adChoices.clickThrough)) {
      yoAdChoices.onClickThrough();
      Log.i(TAG, "AdChoices icon clicked, url " + adChoices.clickThrough.clickThroughUrl);
      adOverlayView.openClickThroughUrl(adChoices.clickThrough.clickThroughUrl);
    } else if (isOnTv && adChoicesTvListener != null && !VastIcon.isEmptyFallback(adChoices)) {
      yoAdChoices.onClickThrough();
      Log.i(TAG, "AdChoices icon clicked, image " + adChoices.clickFallbackImage.resourceUrl);
      adChoicesTvListener.onClick(v, adChoices.clickFallbackImage);
    }
  }

  @Override
  public void onTouch(View v, MotionEvent event) {
    // Taps only dispatch AD_TAPPED and log the ad id.
    DorisAdEvent adEvent = yoObserver.dispatchAdEvent(DorisAdEvent.Event.AD_TAPPED, null, yoSession);
    Log.i(TAG, "Advert tapped, " + adEvent.details.adId);
  }

  private void onLoadSource(Source source, boolean resetPosition) {
    this.source = source;
    this.resetPosition = resetPosition;
    // NONE is the default and stays in place if the properties are missing or the type matches no
    // mode.
    playbackMode = Session.PlaybackMode.NONE;
    if (source.getYoSsaiProperties() == null) {
      return;
    }

    YoSsaiProperties.YoVideoType yoVideoType = source.getYoSsaiProperties().getYoVideoType();
    String yoVideoTypeName = yoVideoType == null ? "" : yoVideoType.name();
    // Compares enum names ignoring case, and the first match wins. For example, a type named vod
    // selects VOD.
    for (Session.PlaybackMode mode : Session.PlaybackMode.values()) {
      if (mode.name().equalsIgnoreCase(yoVideoTypeName)) {
        playbackMode = mode;
        break;
      }
    }
  }

  /**
   * Adds the adapter as an ExoPlayer listener, then loads a copy of the source with
   * YoSsaiProperties cleared and the URL replaced, so the base load treats it as an ordinary
   * source.
   */
  private void initialisePlayer(String sourceUrl, YoSsaiPlayerAdapter yoPlayerAdapter) {
    Log.i(TAG, "Initialise Video Player, playback url: " + sourceUrl);
    getExoPlayer().addListener(yoPlayerAdapter);
    super.load(new SourceBuilder(source)
        .setYoSsaiProperties(null)
        .setUrl(sourceUrl)
        .build(), resetPosition);
  }

  private void initialiseVelnodex() {
    boolean isVod = playbackMode == Session.PlaybackMode.VOD;
    // True only for non-VOD modes with proxied initialisation. In that case the player URL comes
    // back synchronously from SessionFactory.create.
    boolean callbackOnMainThread = playbackMode != Session.PlaybackMode.VOD &&
        (source.getYoSsaiProperties() != null && source.getYoSsaiProperties().isUseProxiedInitialisation());
    yoTimeManager.setup(source.getContentType(), playbackMode);
    adOverlayView.setIsLive(playbackMode != Session.PlaybackMode.VOD);
    // The previous session is released and its adapter removed before the new ones are created.
    releaseVelnodex();
    if (yoAdapter != null) {
      getExoPlayer().removeListener(yoAdapter);
    }
    // LIVE gets the live adapter. VOD and DVRLIVE use the base adapter.
    yoAdapter = (playbackMode == Session.PlaybackMode.LIVE)
        ? new YoSsaiPlayerAdapterLive(yoTimeManager)
        : new YoSsaiPlayerAdapter(true, yoTimeManager);
    getExoPlayer().addListener(yoAdapter);
    Session.SessionProperties.setDebugFlags(yoLogFlags);
    Session.SessionProperties properties = new Session.SessionProperties();
    properties.setUserAgent(userAgent);
    // When the state is INITIALISED, the callback wires the session into the adapter and observer.
    // In the non-proxied path it then posts initialisePlayer to the main thread.
    EventListener<Session> sessionCreated = event -> {
      yoSession = event.getPayload();
      switch (yoSession.getSessionState()) {
        case INITIALISED:
          Log.i(TAG, "Initialised Velnodex Session, " + playbackMode + ", " +
              ExoDorisYoSsaiUtil.toString(source.getContentType()));

          yoAdapter.setupAdapter(yoSession); // set the Session in the player adapter
          yoObserver.setupObserver(yoSession); // Register the Observing object to receive notifications from the Session object
          yoSession.addAnalyticObserver(yoObserver); // register the Listener to receive notifications from the Session object

          // In the proxied path the player was already loaded synchronously, so it is not loaded
          // again here.
          if (!callbackOnMainThread) {
            adOverlayView.post(() -> initialisePlayer(yoSession.getPlaybackUrl(), yoAdapter));
          }

          // The overlay's controls are declared as friendly obstructions before the session is
          // registered for measurement.
          if (omidAdapter != null) {
            omidAdapter.addFriendlyObstruction(adOverlayView.findViewById(R.id.doris_ad_learn_more_text), "lean more button");
            omidAdapter.addFriendlyObstruction(adOverlayView.findViewById(R.id.doris_ad_countdown_text), "ad countdown view");
            omidAdapter.addFriendlyObstruction(adOverlayView.findViewById(R.id.doris_ad_skip_countdown_text), "skip countdown view");
            omidAdapter.addFriendlyObstruction(adOverlayView.findViewById(R.id.doris_ad_skip_text), "skip button");
            omidAdapter.addFriendlyObstruction(adOverlayView.findViewById(R.id.component_ad_choices), "ad choices button");
            omidAdapter.register(yoSession);
          }
          break;
        // These states are only logged. In the non-proxied path this means the player is never
        // loaded.
        case NO_ANALYTICS:
          Log.i(TAG, "No analytics session created, result code: " + yoSession.getResultCode());
          break;
        default:
          Log.e(TAG, "Failed to initialise analytics session, result code: " + yoSession.getResultCode());
          break;
      }
    };

    // The ad parameters from YoSsaiProperties are appended to the source URL before any session is
    // created.
    String manifestUrl = source.getYoSsaiProperties().appendAdManifestParams(source.getUrl());
    Log.i(TAG, "Initialise Velnodex Session, manifest url: " + manifestUrl);
    // Only the proxied path loads the player in this call. Every other path waits for
    // sessionCreated.
    if (callbackOnMainThread) {
      initialisePlayer(SessionFactory.create(manifestUrl, playbackMode, properties, sessionCreated), yoAdapter);
    } else if (isVod) {
      SessionVOD.create(manifestUrl, properties, sessionCreated);
    } else if (playbackMode == Session.PlaybackMode.DVRLIVE) {
      SessionDVRLive.create(manifestUrl, properties, sessionCreated);
    } else {
      SessionLive.create(manifestUrl, properties, sessionCreated);
    }
  }

  /**
   * Runs on every Session load and on release. It unregisters measurement, detaches the observer,
   * releases the adapter, and shuts down and clears any current session.
   */
  private void releaseVelnodex() {
    if (omidAdapter != null) {
      omidAdapter.unregister(yoSession);
    }
    yoObserver.setupObserver(null);
    if (yoAdapter != null) {
      yoAdapter.release();
    }
    if (yoSession != null) {
      yoSession.shutdown();
      yoSession = null;
    }
  }

}
