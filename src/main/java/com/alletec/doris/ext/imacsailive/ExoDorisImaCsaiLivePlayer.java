/*
 * Plays a live stream and switches to client-side IMA ads when the stream's SCTE-35 cue points
 * come due. Manifest signals go to the cue point manager, which calls the inner ad player back
 * with prepare, enter and exit events. For each break, a separate ExoDoris ad player is built
 * while the content player is paused. A media clock tied to elapsedRealtime estimates where the
 * live content would be by now, and the content is seeked there during and after the ad. An
 * optional pre-roll is loaded on the first playback state change after load, and play, pause and
 * seek go to the ad player whenever a live ad is active.
 */
package com.alletec.doris.ext.imacsailive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;

import com.alletec.doris.Constants;
import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.beacon.BeaconManager;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Scte35Signal;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.ext.imacsai.ExoDorisImaCsaiBuilder;
import com.alletec.doris.plugin.Plugin;

import java.util.Date;
import java.util.List;

import okhttp3.Interceptor;

/**
 * Sets itself as the base class's listener, so it sees every player event before forwarding it to
 * the app's listener held in output.
 */
public class ExoDorisImaCsaiLivePlayer extends ExoDoris implements DorisPlayerOutput {

    private final static String TAG = ExoDorisImaCsaiLivePlayer.class.getSimpleName();

    /**
     * Sentinel for when the window start time is not yet a valid timestamp; processSeekContent
     * skips the seek only for this value, while C.TIME_UNSET is still passed on to ExoPlayer.
     */
    private final static long TIMELINE_NOT_READY = -9223372036854775806L;


    /**
     * Fed by startLiveAds and endLiveAds, and notifies liveAdPlayer, which the constructor
     * registers as its listener.
     */
    private final LiveCuePointManager cuePointManager = new LiveCuePointManager(this);

    private final LiveMediaClock liveMediaClock;

    private final LiveAdPlayer liveAdPlayer;

    /**
     * Non-null from loading a source with a pre-roll tag until playAdSlate handles the pre-roll's
     * end or error, or until release; while set, isPlayingLiveAd is true and content positions
     * come from its resume position.
     */
    private LivePreRollManager livePreRollManager;

    private @Nullable String playingCuePointId; // onAdEvent#onAdBreakStarted to onAdBreakEnded

    private final boolean deviceIsTV;


    /**
     * Receives every player and ad event first; set only through the setDorisListener override.
     */
    private DorisPlayerOutput output;


    public ExoDorisImaCsaiLivePlayer(Context context, boolean playWhenReady, String userAgent,
                                      int loadBufferMs, long httpTimeoutMs,
                                      long forwardIncrementMs, long rewindIncrementMs,
                                      boolean enableManifestScte35, float audioVolume,
                                      PlaybackQuality playbackQuality,
                                      List<Plugin> plugins, SurfaceView surfaceView,
                                      DefaultTrackSelector.Parameters trackSelectorParameters,
                                      RenderersFactory renderersFactory, Clock clock,
                                      Interceptor networkInterceptor,
                                      CmcdConfiguration.Factory cmcdConfigurationFactory,
                                      TracksPolicy tracksPolicy,
                                      SurfaceView liveAdSurfaceView, AdViewProvider adViewProvider,
                                      BeaconManager beaconManager) {
        super(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs,
                rewindIncrementMs, enableManifestScte35, audioVolume, playbackQuality, plugins,
                surfaceView, trackSelectorParameters, renderersFactory, clock,
                networkInterceptor, cmcdConfigurationFactory, tracksPolicy, beaconManager);

        liveAdPlayer = new LiveAdPlayer(liveAdSurfaceView, adViewProvider);
        liveMediaClock = new LiveMediaClock();
        deviceIsTV = Util.isTv(context);

        // Calls the base setter because this class's override only stores the app's listener in
        // output.
        super.setDorisListener(this);

        cuePointManager.addListener(liveAdPlayer);
    }

    public ExoPlayer getLiveAdExoPlayer() {
        // isPlaying is true as soon as an ad player exists, so a mid-roll prepared before its cue
        // point is entered is returned here too.
        return liveAdPlayer.isPlaying() ? liveAdPlayer.adPlayer.getExoPlayer() : null;
    }

    @Override
    public void load(Source source, boolean preload) {
        // Sets the mid-roll tag and slate URIs before anything else, so isLiveStart and later
        // prepare events use this source's values.
        liveAdPlayer.setContentSource(source);
        playingCuePointId = null;
        livePreRollManager = null;

        Uri preRollAdTagUri = source.getImaCsaiProperties() != null ? source.getImaCsaiProperties().preRollAdTagUri : null;
        if (preRollAdTagUri != null) {
            // With a pre-roll tag, the cue point timers and the content are held paused from the
            // start.
            cuePointManager.pause();
            getExoPlayer().pause();

            livePreRollManager = new LivePreRollManager(preRollAdTagUri, getResumePosition(source));
        }
        /*
         * Observe the first playback state to load pre-roll ads.
         */
        getExoPlayer().addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                getExoPlayer().removeListener(this);

                if (livePreRollManager != null) {
                    livePreRollManager.loadPreRollAds();
                }
            }
        });

        // release sets the base listener to null, so it is restored here before each load.
        super.setDorisListener(this);

        super.load(source, preload);
    }

    @Override
    public boolean isPlayingAd() {
        return isPlayingLiveAd() || super.isPlayingAd();
    }

    @Override
    public void setDorisListener(@Nullable DorisPlayerOutput output) {
        // Null becomes DUMMY_PLAYER_OUTPUT, so the forwarding calls never see null; the base
        // player's listener stays this object.
        this.output = output != null ? output : DUMMY_PLAYER_OUTPUT;
    }

    @Override
    public void play() {
        if (isPlayingLiveAd()) {
            liveAdPlayer.play();
        } else {
            super.play();
        }

        // Runs in both branches, so the cue point timers resume and the media clock removes the
        // paused time whichever player was playing.
        cuePointManager.resume();
        liveMediaClock.onPlayerResumed();
    }

    @Override
    public void pause() {
        if (isPlayingLiveAd()) {
            liveAdPlayer.pause();
        } else {
            super.pause();
        }

        cuePointManager.pause();
        liveMediaClock.onPlayerPaused();
    }

    @Override
    public void seekTo(long positionMs) {
        if (isPlayingLiveAd()) {
            // cannot skip ads
            Log.i(TAG, "ignore seek while playing ads, positionMs " + positionMs);
            return;
        }

        // C.TIME_UNSET skips the range check and the cue point adjustment and goes straight to
        // ExoPlayer, which seeks to the default position.
        if (positionMs == C.TIME_UNSET) {
            getExoPlayer().seekTo(positionMs);
            return;
        }

        // Positions outside 0..duration are dropped without a seek or a log line.
        if (positionMs < 0 || positionMs > getDuration()) {
            return;
        }

        long adjustedPositionMs = cuePointManager.adjustSeekPosition(positionMs);
        if (adjustedPositionMs != positionMs) {
            Log.i(TAG, "adjust the seek position beyond any cue points, positionMs " + positionMs + " >> " + adjustedPositionMs);
        }

        super.seekTo(adjustedPositionMs);

        // After a seek, all cue point state, the clock anchor and any prepared ad player are
        // discarded; only then is the cue point timer re-armed for the new position.
        cuePointManager.resetAll();
        liveMediaClock.reset();
        liveAdPlayer.release();

        cuePointManager.mayAdvanceCuePointTimer();
    }

    @Override
    public void startLiveAds(String cuePointId, long adBreakPositionUs, long plannedDurationUs) {
        // Signals are ignored unless a mid-roll tag is set, the current item is live and the
        // presentation time is positive.
        if (isLiveStart() && adBreakPositionUs > 0) {
            cuePointManager.startLiveAds(cuePointId, adBreakPositionUs, plannedDurationUs);
        }
    }

    @Override
    public void endLiveAds(String startCuePointId, long adBreakPositionUs) {
        if (isLiveStart() && adBreakPositionUs > 0) {
            cuePointManager.endLiveAds(startCuePointId, adBreakPositionUs);
        }
    }


    /**
     * Releases all resources. If you really want to reuse this object
     * for other playback, consider create a new instance instead.
     */
    @Override
    public void release() {
        playingCuePointId = null;
        livePreRollManager = null;

        cuePointManager.release();
        liveMediaClock.reset();

        liveAdPlayer.setContentSource(null);
        liveAdPlayer.release();

        super.setDorisListener(null);
        super.release();
    }


    @Override
    public void onPlayerEvent(DorisPlayerEvent playerEvent) {
        output.onPlayerEvent(playerEvent);

        switch (playerEvent.event) {
            case MANIFEST_SCTE35_SIGNAL_CHANGED:
                Scte35Signal scte35Signal = playerEvent.details.scte35Signal;
                // A cue-in ends the break with the same event id; any other signal starts one,
                // with that id as the cue point id.
                if (scte35Signal.isCueIn()) {
                    endLiveAds(
                            scte35Signal.getEventId(),
                            scte35Signal.getPresentationTimesUs()
                    );
                } else {
                    startLiveAds(
                            scte35Signal.getEventId(),
                            scte35Signal.getPresentationTimesUs(),
                            scte35Signal.getPlannedDurationUs()
                    );
                }
                break;

            case POSITION_CHANGED:
                // Ad markers are refreshed on every position update; nothing is set while the
                // manager has no markers.
                LiveCuePointManager.LiveAdMarkers liveAdMarkers = cuePointManager.getAdMarkers();
                if (liveAdMarkers != null) {
                    adHandler.setExtraAdGroupMarkers(
                            null,
                            DorisAdEvent.AdType.IMA_CSAI_LIVE,
                            liveAdMarkers.timesMs,
                            liveAdMarkers.playedStates
                    );
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onAdEvent(DorisAdEvent event) {
        // Only the base player's ad events arrive here; the ad player reports to
        // LiveAdPlayer.onAdEvent instead.
        output.onAdEvent(event);
    }


    private boolean isLiveStart() {
        return liveAdPlayer.midRollAdTagUri != null
                && getExoPlayer().isCurrentMediaItemLive();
    }

    private boolean isPlayingLiveAd() {
        // True for a pre-roll from load onward, even before its ad player exists, and for a
        // mid-roll from enter until switching back.
        return livePreRollManager != null || playingCuePointId != null;
    }


    private void processSwitchToAds(@Nullable String cuePointId) {
        playingCuePointId = cuePointId;

        Log.i(TAG, "switch to ads, " + getPlaybackInfo());

        // The anchor is the absolute window position; the clock keeps only the first anchor until
        // resetPosition or reset.
        liveMediaClock.onPlayerSwitchToAds(getWindowStartTime() + getCurrentPosition());

        getExoPlayer().pause();
        // The content pauses first; LiveAdPlayer.play then shows the ad surface, hides the content
        // surface on TV and reports AD_RESUMED.
        liveAdPlayer.play();

        // A pre-roll passes null, so its AD_BREAK_STARTED comes from emitStartEvent on the first
        // AD_STARTED instead.
        if (cuePointId != null) {
            dispatchAdEvent(DorisAdEvent.of(DorisAdEvent.Event.AD_BREAK_STARTED));
        }
    }

    private void processSwitchToContent(boolean playError) {
        // Once release has cleared the ad player, a second call returns here without changing any
        // state.
        if (!liveAdPlayer.isPlaying()) {
            return;
        }

        // Read before release, which clears activeCuePointId; for a pre-roll both ids are null, so
        // areEqual returns true and content resumes.
        boolean sameCuePointId = liveAdPlayer.isActiveCuePointId(playingCuePointId);
        // cue point state: 4 when the ad failed, 3 when it was played
        int state = playError ? 4 : 3;

        cuePointManager.updateCuePointState(liveAdPlayer.activeCuePointId, state);
        liveAdPlayer.release();

        if (sameCuePointId) {
            // Seeks the still-paused content to the estimated live position before playing it.
            processSeekContent();

            if (surfaceView != null && deviceIsTV) {
                surfaceView.setVisibility(View.VISIBLE);
            }

            getExoPlayer().play();
        }

        // Only the anchor is cleared, so the next switch to ads anchors again; a pending pause
        // time is kept.
        liveMediaClock.resetPosition();

        Log.i(TAG, "switch to content, " + getPlaybackInfo());

        playingCuePointId = null;

        if (sameCuePointId) {
            dispatchAdEvent(DorisAdEvent.of(DorisAdEvent.Event.AD_BREAK_ENDED));
        }
    }

    private long processSeekContent() {
        long positionMs = liveMediaClock.getContentPositionMs();
        if (positionMs != TIMELINE_NOT_READY) {
            // C.TIME_UNSET reaches ExoPlayer here too, which moves to the default position.
            getExoPlayer().seekTo(positionMs);
        }
        return positionMs;
    }


    private @Nullable String getAudioLanguage() {
        // Returns the language of the first selected audio group's first format, or null; the ad
        // player uses it as its preferred audio language.
        for (Tracks.Group group : getExoPlayer().getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSelected()) {
                return group.getMediaTrackGroup().getFormat(0).language;
            }
        }
        return null;
    }


    private void dispatchAdEvent(DorisAdEvent adEvent) {
        // Every ad event sent to the ad handler from this class is tagged here as an IMA live CSAI
        // event.
        adEvent.details.adType = DorisAdEvent.AdType.IMA_CSAI_LIVE;
        adEvent.details.adProvider = DorisAdEvent.AdProvider.IMA;

        adHandler.handleAdEvent(adEvent);
    }


    @SuppressLint("DefaultLocale")
    private String getPlaybackInfo() {
        long positionMs = getCurrentPosition();
        long bufferedPositionMs = getBufferedPosition();
        long durationMs = getDuration();
        Date windowStartTime = new Date(getWindowStartTime());
        Date windowPosition = new Date(windowStartTime.getTime() + positionMs);

        // buf is the buffered time ahead of the position; for example, position 12,345 ms and
        // buffered 20,345 ms give "buf 8.0, pos 12.3".
        return String.format("playback dur %.1f, buf %.1f, pos %.1f, %tT.%tL, window %tT",
                durationMs / 1000.0f,
                (bufferedPositionMs - positionMs) / 1000.0f,
                positionMs / 1000.0f,
                windowPosition, windowPosition, windowStartTime);
    }


    /**
     * Estimates where the live content would be had it kept playing through the ad. It anchors the
     * window position to elapsedRealtime and subtracts time spent paused.
     */
    private final class LiveMediaClock {

        private long elapsedRealtimeOffsetMs;
        private long pausedRealtimeMs;

        public LiveMediaClock() {
            reset();
        }

        public void reset() {
            pausedRealtimeMs = C.TIME_UNSET;
            resetPosition();
        }

        public void resetPosition() {
            elapsedRealtimeOffsetMs = C.TIME_UNSET;
        }

        /**
         * Returns the holding position of the player. If it is not ready to seek to a position during
         * ads, {@link #TIMELINE_NOT_READY} is returned.
         */
        public long getContentPositionMs() {
            if (livePreRollManager != null) {
                return livePreRollManager.getContentPositionMs();
            }

            // With no anchor there is nothing to estimate, and C.TIME_UNSET sends the content to
            // its default position.
            if (elapsedRealtimeOffsetMs == C.TIME_UNSET) {
                return C.TIME_UNSET;
            }

            long windowStartTime = getWindowStartTime();
            if (!Constants.isValidTimeStamp(windowStartTime)) {
                return TIMELINE_NOT_READY;
            }

            // Example: a switch at window position 1,000,000 when elapsedRealtime is 50,000 gives
            // offset 950,000. A pause from 60,000 to 70,000 lowers it to 940,000, so at 80,000 the
            // estimate is 1,020,000 minus the window start.
            long positionMs = elapsedRealtimeOffsetMs + SystemClock.elapsedRealtime() - windowStartTime;
            // Example: with duration 60,000 and estimate 40,000, the gap of 20,000 is within
            // 25,000, so C.TIME_UNSET is returned instead of a position.
            if (getDuration() - positionMs <= 25000L) {
                return C.TIME_UNSET;
            }

            // Negative estimates are clamped to 0 before conversion through timelineConverter.
            return timelineConverter.scaleSeekbarToTimelineMs(Math.max(0, positionMs));
        }

        public void onPlayerSwitchToAds(long windowPositionMs) {
            if (elapsedRealtimeOffsetMs == C.TIME_UNSET) {
                elapsedRealtimeOffsetMs = windowPositionMs - SystemClock.elapsedRealtime();
            }
        }

        public void onPlayerPaused() {
            // Only the earliest pause counts until a resume clears it.
            if (pausedRealtimeMs == C.TIME_UNSET) {
                pausedRealtimeMs = SystemClock.elapsedRealtime();
            }
        }

        public void onPlayerResumed() {
            // A pause taken before any anchor exists is cleared without shifting anything.
            if (pausedRealtimeMs != C.TIME_UNSET && elapsedRealtimeOffsetMs != C.TIME_UNSET) {
                elapsedRealtimeOffsetMs -= SystemClock.elapsedRealtime() - pausedRealtimeMs;
            }

            pausedRealtimeMs = C.TIME_UNSET;
        }
    }


    /**
     * Mid-roll ADs are live ADs, so seek streams to live edge during handling ADs.
     */
    private class LiveAdPlayer implements DorisPlayerOutput, LiveCuePointManager.Listener {

        private final SurfaceView adSurfaceView;
        private final AdViewProvider adViewProvider;

        /**
         * Taken from the content source; when null, isLiveStart is false and load does nothing.
         */
        private Uri midRollAdTagUri;
        private Uri midRollSlateUri;
        private ExoDoris adPlayer;

        /**
         * True from cue point enter until exit; while true, AD_ENDED does not switch back to
         * content.
         */
        private boolean isInCueBreak;
        /**
         * Set once the ad break ends or fails during a mid-roll, while the slate item fills the
         * rest of the cue break.
         */
        private boolean isPlayingSlate;
        private @Nullable String activeCuePointId;

        public LiveAdPlayer(SurfaceView adSurfaceView, AdViewProvider adViewProvider) {
            this.adSurfaceView = adSurfaceView;
            this.adViewProvider = adViewProvider;

            isInCueBreak = false;
            isPlayingSlate = false;
        }

        /**
         * Should not call seek function of the ad player, especially for ima.
         */
        @Override
        public void onAdEvent(DorisAdEvent event) {
            switch (event.event) {
                case AD_MARKERS_CHANGED:
                case UNKNOWN:
                case AD_BREAK_STARTED:
                    break;

                // Content is re-seeked while paused at the midpoint and third quartile; the
                // returned position is logged.
                case AD_MIDPOINT:
                    Log.i(TAG, getAdInfo(event) + " midpoint and seek content to " + processSeekContent());
                    break;

                case AD_THIRD_QUARTILE:
                    Log.i(TAG, getAdInfo(event) + " third-quartile and seek content to " + processSeekContent());
                    break;

                case AD_STARTED:
                    Log.i(TAG, getAdInfo(event) + " started");

                    // For a pre-roll, the break start is reported once, on the first AD_STARTED.
                    if (livePreRollManager != null) {
                        livePreRollManager.emitStartEvent();
                    }

                    dispatchAdEvent(event);
                    break;

                case AD_ENDED:
                    Log.i(TAG, getAdInfo(event) + " ended");

                    // Switches back only outside pre-roll and after the cue break has exited,
                    // which is the path left open when an exit arrived mid-ad and paused the cue
                    // points.
                    if (livePreRollManager == null && !isInCueBreak) {
                        processSwitchToContent(false);
                        cuePointManager.resume();
                    }

                    dispatchAdEvent(event);
                    break;

                case AD_BREAK_ENDED:
                    Log.i(TAG, "ad break ended");

                    // AD_BREAK_ENDED is not forwarded here; processSwitchToContent reports it for
                    // the matching cue point.
                    playAdSlate(false);
                    break;

                case ERROR:
                    // An error ends the break like AD_BREAK_ENDED, but it marks the cue point as
                    // failed.
                    playAdSlate(true);
                    dispatchAdEvent(event);
                    break;

                default:
                    dispatchAdEvent(event);
                    break;
            }
        }

        @Override
        public void onCuePointPrepareEvent(String cuePointId, long durationUs, boolean autoEnter) {
            activeCuePointId = cuePointId;
            // autoEnter becomes playWhenReady of the new ad player.
            load(durationUs, autoEnter);
        }

        @Override
        public void onCuePointEnterEvent(String cuePointId) {
            // Enters only when no cue point is playing and the id matches the one prepared.
            if (playingCuePointId == null && isActiveCuePointId(cuePointId)) {
                isInCueBreak = true;
                isPlayingSlate = false;

                processSwitchToAds(cuePointId);
            }
        }

        @Override
        public void onCuePointExitEvent(String cuePointId) {
            if (Util.areEqual(playingCuePointId, cuePointId)
                    && isActiveCuePointId(cuePointId)) {
                isInCueBreak = false;

                // If the slate is playing, content resumes now; otherwise the cue points pause and
                // the AD_ENDED of the current ad does the switch.
                if (isPlayingSlate) {
                    processSwitchToContent(false);
                } else {
                    Log.i(TAG, "cue in and then wait the playing ad finish");

                    cuePointManager.pause();
                }
            }
        }

        public void setContentSource(@Nullable Source playingSource) {
            midRollAdTagUri = playingSource == null ? null : playingSource.getMidRollAdTagUri();
            midRollSlateUri = playingSource == null ? null : playingSource.getMidRollSlateUri();
        }

        public void load(long durationUs, boolean play) {
            load(midRollAdTagUri, play);
        }

        public void load(@Nullable Uri adTagUri, boolean play) {
            // Without a tag nothing is loaded, and any existing ad player is kept.
            if (adTagUri == null) {
                return;
            }

            if (adPlayer != null) {
                adPlayer.release();
            }

            // The slate, or the silence URI if none is set, is the media under the ad tag's ads
            // configuration, so it plays once the IMA ads finish.
            MediaItem.Builder builder = new MediaItem.Builder()
                    .setUri(midRollSlateUri == null ? SourceBuilder.CSAI_SILENCE_URI : midRollSlateUri)
                    .setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(adTagUri).build());
            Source adSource = new SourceBuilder()
                    .setMediaItemBuilder(builder)
                    .build();

            // checkNotNull throws if no AdViewProvider was given.
            adPlayer = new ExoDorisImaCsaiBuilder(context)
                    .setAdViewProvider(Assertions.checkNotNull(adViewProvider))
                    .setPlayWhenReady(play)
                    .setSurfaceView(adSurfaceView)
                    .setPreferredAudioLanguage(getAudioLanguage())
                    .build();

            dispatchAdEvent(DorisAdEvent.of(DorisAdEvent.Event.AD_LOADING));

            adPlayer.setReuseMaxPlugin(getMuxPlugin());
            // This listener routes the ad player's events through onAdEvent above rather than the
            // outer class.
            adPlayer.setDorisListener(this);
            adPlayer.load(adSource);
        }

        public boolean isPlaying() {
            return adPlayer != null;
        }

        public void play()  {
            if (adPlayer != null) {
                // AD_RESUMED is sent on every play, including the first switch to ads.
                dispatchAdEvent(DorisAdEvent.of(DorisAdEvent.Event.AD_RESUMED));

                if (adSurfaceView != null) {
                    adSurfaceView.setVisibility(View.VISIBLE);
                }

                if (surfaceView != null && deviceIsTV) {
                   surfaceView.setVisibility(View.GONE);
                }

                adPlayer.play();
            }
        }

        public void pause()  {
            if (adPlayer != null) {
                adPlayer.pause();
            }
        }

        public void release() {
            // The flags and active id are reset only when an ad player existed.
            if (adPlayer != null) {
                if (adSurfaceView != null) {
                    adSurfaceView.setVisibility(View.GONE);
                }

                adPlayer.release();
                adPlayer = null;
                isInCueBreak = false;
                isPlayingSlate = false;
                activeCuePointId = null;
            }
        }

        public boolean isActiveCuePointId(String cuePointId) {
            return Util.areEqual(activeCuePointId, cuePointId);
        }

        private void playAdSlate(boolean playError) {
            if (livePreRollManager != null) {
                // The switch runs before livePreRollManager is cleared, because the seek position
                // comes from the pre-roll manager while it is set.
                processSwitchToContent(playError);
                cuePointManager.resume();

                livePreRollManager = null;
            } else {
                isPlayingSlate = true;

                // With no slate to fill the break, content resumes right away.
                if (midRollSlateUri == null) {
                    processSwitchToContent(playError);
                }
            }
        }

        private String getAdInfo(DorisAdEvent event) {
            return "ad ("+event.details.adId+")";
        }
    }


    private class LivePreRollManager {

        private final Uri adTagUri;
        private final long resumePosition;
        private boolean emittedStartEvent;

        public LivePreRollManager(Uri adTagUri, long resumePosition) {
            this.adTagUri = adTagUri;
            // Invalid timestamps become -1, so getContentPositionMs returns C.TIME_UNSET.
            this.resumePosition = !Constants.isValidTimeStamp(resumePosition) ? -1 : resumePosition;
        }

        public void loadPreRollAds() {
            cuePointManager.pause();
            getExoPlayer().pause();

            // The ad player must exist before processSwitchToAds, because LiveAdPlayer.play does
            // nothing without it.
            liveAdPlayer.load(adTagUri, true);
            processSwitchToAds(null);
        }

        public void emitStartEvent() {
            if (!emittedStartEvent) {
                emittedStartEvent = true;

                dispatchAdEvent(DorisAdEvent.of(DorisAdEvent.Event.AD_BREAK_STARTED));
            }
        }

        public long getContentPositionMs() {
            if (resumePosition > 0) {
                long windowStartTime = getWindowStartTime();
                if (!Constants.isValidTimeStamp(windowStartTime)) {
                    return TIMELINE_NOT_READY;
                }
                // Example: resume 1,000,030,000 and window start 1,000,000,000 give 30,000 ms,
                // which is then scaled to a timeline position.
                long dataRelativePosition = resumePosition - windowStartTime;
                return timelineConverter.scaleSeekbarToTimelineMs(Math.max(0, dataRelativePosition));
            }
            return C.TIME_UNSET;
        }
    }
}
