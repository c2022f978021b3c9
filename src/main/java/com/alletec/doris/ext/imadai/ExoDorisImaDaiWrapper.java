/*
 * Connects the IMA dynamic ad insertion stream flow to an ExoDoris player. requestAndPlayAds
 * builds a VOD or live StreamRequest from the source's ImaDaiProperties and sends it through the
 * AdsLoader. The SDK answers with a stitched stream URL via loadUrl, and onAdsManagerLoaded
 * attaches the StreamManager, whose events and errors come back to this object. Player seeks pass
 * through onSeek, which may jump to the start of an unplayed ad break first and resume at the
 * target in onAdBreakEnded. When the target falls outside the ad tag parameters' validity window,
 * a new set is requested and replaceAdTagParameters seeks again once it covers the target.
 * snapBackTimeMs, pendingSeekPositionMs, source and streamManager are the state these paths share.
 */
package com.alletec.doris.ext.imadai;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Log;

import com.alletec.doris.ExoDorisLibraryInfo;
import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.ImaDaiProperties;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.imadai.entity.AdInfo;
import com.alletec.doris.ext.imadai.entity.ImaAdEvent;
import com.alletec.doris.ext.imadai.entity.ImaLanguage;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance serves as the error and loaded listener on the AdsLoader and as the event and error
 * listener on the StreamManager, so all IMA callbacks end up here.
 */
public class ExoDorisImaDaiWrapper implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener {

    private static final String TAG = "ExoDorisImaDaiWrapper";

    /**
     * Sentinel shared by snapBackTimeMs and pendingSeekPositionMs meaning "nothing scheduled".
     */
    private static final long CONTENT_POSITION_UNSET = C.TIME_UNSET;

    /**
     * Callbacks the SDK registers through addCallback; user text reported by the player is fanned
     * out to each of them in order.
     */
    private final List<VideoStreamPlayer.VideoStreamPlayerCallback> playerCallbacks;
    private final ExoDorisImaDaiListener adEventListener;
    private final ImaSdkFactory sdkFactory;
    private final ViewGroup adUiContainer;
    private final Context context;

    private ExoDorisImaDaiPlayer videoPlayer;
    private StreamDisplayContainer displayContainer;
    private StreamManager streamManager;
    private AdsLoader adsLoader;
    private Source source;
    private AdEvent currentAd;
    /**
     * Passed to videoPlayer.load when the SDK supplies the stream URL; it stays true until
     * requestAndPlayAds sets it.
     */
    private boolean resetPosition;
    /**
     * Content position to return to after a skipped-over ad break has played, or
     * CONTENT_POSITION_UNSET; it is set in onSeek and consumed in onAdBreakEnded.
     */
    private long snapBackTimeMs;
    /**
     * Seek target still waiting for ad tag parameters whose validity window covers it, or
     * CONTENT_POSITION_UNSET.
     */
    private long pendingSeekPositionMs;

    public ExoDorisImaDaiWrapper(final Context context, final ExoDorisImaDaiPlayer videoPlayer, final ViewGroup adUiContainer,
                                 final ImaLanguage imaLanguage) {
        this.videoPlayer = videoPlayer;
        this.context = context;
        this.adUiContainer = adUiContainer;
        this.adEventListener = new ExoDorisImaDaiListener(videoPlayer.getAdHandler());

        this.sdkFactory = ImaSdkFactory.getInstance();
        this.playerCallbacks = new ArrayList<>();
        this.snapBackTimeMs = CONTENT_POSITION_UNSET;
        this.pendingSeekPositionMs = CONTENT_POSITION_UNSET;
        this.resetPosition = true;
        // Runs last because it reads adUiContainer, context, videoPlayer and playerCallbacks,
        // which must already be assigned.
        this.createAdsLoader(imaLanguage);
    }


    AdsLoader getAdsLoader() {
        return this.adsLoader;
    }

    /**
     * Returns CONTENT_POSITION_UNSET when no snap-back is scheduled.
     */
    protected long getPendingSnapSeekMs() {
        return this.snapBackTimeMs;
    }

    private void createAdsLoader(final ImaLanguage language) {
        final ImaSdkSettings settings = this.sdkFactory.createImaSdkSettings();
        settings.setPlayerType("ExoDoris");
        settings.setPlayerVersion(new ExoDorisLibraryInfo().getVersion());

        // Without a language the SDK keeps its own default.
        if (null != language) {
            settings.setLanguage(language.getIsoCode());
        }

        final VideoStreamPlayer player = this.createVideoStreamPlayer();
        // The display container ties the ad UI to the VideoStreamPlayer below and must exist
        // before the AdsLoader is created with it at the end of this method.
        this.displayContainer = ImaSdkFactory.createStreamDisplayContainer(this.adUiContainer, player);
        this.videoPlayer.setExoDorisImaPlayerCallback(new ExoDorisImaDaiPlayerCallback() {

            @Override
            public void onUserTextReceived(final String userText) {
                for (final VideoStreamPlayer.VideoStreamPlayerCallback callback : playerCallbacks) {
                    callback.onUserTextReceived(userText);
                }
            }

            /**
             * Custom Player doesn't handle the seek, the DorisPlayer needs
             * to call this method before the seek is performed
             *
             * @param targetPositionMs target content time
             */
            @Override
            public void onSeek(final int windowIndex, final long targetPositionMs) {
                // Ensure player is not null
                if (null == videoPlayer) {
                    return;
                }
                // Outside the validity window the target is remembered and the listener is asked
                // for new parameters, yet the seek below still happens; otherwise any older
                // pending target is cleared so replaceAdTagParameters won't seek to it later.
                if (null != getImaDaiProperties() && !areAdTagParametersValidForSeek(targetPositionMs)) {
                    pendingSeekPositionMs = targetPositionMs;
                    adEventListener.onRequireAdTagParameters(targetPositionMs);
                } else {
                    pendingSeekPositionMs = CONTENT_POSITION_UNSET;
                }
                // The position may be swapped for an ad break start by calculateSeekPosition.
                videoPlayer.getExoPlayer().seekTo(windowIndex, calculateSeekPosition(targetPositionMs));
            }

            private long calculateSeekPosition(final long targetPositionMs) {
                // Before the StreamManager arrives there are no cue points, so the target is used
                // unchanged.
                if (isStreamManagerLoaded()) {
                    return this.calculateSeekPositionWithAds(targetPositionMs);
                }
                return targetPositionMs;
            }

            private boolean isStreamManagerLoaded() {
                return null != streamManager;
            }

            private long calculateSeekPositionWithAds(final long targetPositionMs) {
                long positionMs = targetPositionMs;
                // Example: an unplayed break spans 60000–90000 ms; a seek to 120000 stores
                // snapBackTimeMs 120000 and lands at 60000, then onAdBreakEnded jumps to 120000. A
                // seek to 75000 is not past the end, so it only lands at 60000.
                final CuePoint previousCuePoint = streamManager.getPreviousCuePointForStreamTimeMs(targetPositionMs);
                if (isCuePointEligibleForDisplay(previousCuePoint)) {
                    if (isEligibleForSnapBack(previousCuePoint, targetPositionMs)) {
                        snapBackTimeMs = targetPositionMs;
                    }
                    positionMs = previousCuePoint.getStartTimeMs();
                    Log.i(TAG, "SnapBack to " + positionMs + " ms, origin " + targetPositionMs + " ms.");
                }
                return positionMs;
            }

            private boolean isCuePointEligibleForDisplay(final CuePoint previousCuePoint) {
                // Breaks already played are never forced again.
                return null != previousCuePoint && !previousCuePoint.isPlayed();
            }

            private boolean isEligibleForSnapBack(final CuePoint previousCuePoint, final long targetPositionMs) {
                // Snap-back applies only when the target lies strictly past the break's end.
                return targetPositionMs > previousCuePoint.getEndTimeMs();
            }

        });
        this.adsLoader = this.sdkFactory.createAdsLoader(this.context, settings, this.displayContainer);
    }

    /**
     * Callers must make sure ImaDaiProperties is not null. Equal from and until values mean no
     * window is set, so any target counts as valid.
     */
    private boolean areAdTagParametersValidForSeek(final long targetPositionMs) {
        final ImaDaiProperties imaDaiProperties = getImaDaiProperties();
        final long adTagParametersValidFrom = imaDaiProperties.getAdTagParametersValidFrom();
        final long adTagParametersValidUntil = imaDaiProperties.getAdTagParametersValidUntil();
        if (adTagParametersValidFrom == adTagParametersValidUntil) {
            return true;
        }

        final Timeline timeline = this.videoPlayer.getExoPlayer().getCurrentTimeline();
        if (!timeline.isEmpty()) {
            final int windowIndex = this.videoPlayer.getExoPlayer().getCurrentMediaItemIndex();
            final Timeline.Window window = timeline.getWindow(windowIndex, new Timeline.Window());
            // A window with no wall-clock start can't be compared with the epoch-based window, so
            // the seek is allowed.
            if (window.windowStartTimeMs == C.TIME_UNSET) {
                return true;
            }
            // The validity window is given in epoch seconds.
            final long positionS = (targetPositionMs + window.windowStartTimeMs) / 1000;
            // Example: windowStartTimeMs 5000000 and a target of 1500 give 5001500 / 1000 = 5001
            // s, truncated; both bounds are inclusive.
            return adTagParametersValidFrom <= positionS && positionS <= adTagParametersValidUntil;
        }
        // With no timeline loaded yet the seek is allowed.
        return true;
    }

    /**
     * Listeners are registered before the request so the loaded and error callbacks reach this
     * object. When the source has no IMA properties, no request is sent and nothing is reported.
     */
    public void requestAndPlayAds(final Source source, final boolean resetPosition) {
        this.source = source;
        this.resetPosition = resetPosition;
        this.adsLoader.addAdErrorListener(this);
        this.adsLoader.addAdsLoadedListener(this);
        final StreamRequest request = this.buildStreamRequest();
        if (null != request) {
            this.adsLoader.requestStream(request);
        }
    }

    /**
     * Returns null when the source has no ImaDaiProperties. VOD requests use the content source id
     * and video id, live requests the asset key, and both use the API key.
     */
    private StreamRequest buildStreamRequest() {
        final ImaDaiProperties imaDaiProperties = this.getImaDaiProperties();
        if (null == imaDaiProperties) {
            return null;
        }
        StreamRequest request;
        if (imaDaiProperties.isVod()) {
            // Create a VOD stream request.
            request = this.sdkFactory.createVodStreamRequest(
                    imaDaiProperties.getContentSourceId(),
                    imaDaiProperties.getVideoId(),
                    imaDaiProperties.getApiKey());
        } else {
            // Create a live stream request.
            request = sdkFactory.createLiveStreamRequest(
                    imaDaiProperties.getAssetKey(),
                    imaDaiProperties.getApiKey());
        }
        request.setAuthToken(imaDaiProperties.getAuthToken());

        // Only a DASH content type asks for DASH; every other value, unknown types included, asks
        // for HLS.
        final StreamRequest.StreamFormat format = C.CONTENT_TYPE_DASH == source.getContentType() ? StreamRequest.StreamFormat.DASH : StreamRequest.StreamFormat.HLS;
        request.setFormat(format);

        if (null != imaDaiProperties.getAdTagParameters()) {
            request.setAdTagParameters(AdTagParametersHelper.toMap(imaDaiProperties.getAdTagParameters()));
        }

        return request;
    }

    private VideoStreamPlayer createVideoStreamPlayer() {
        return new VideoStreamPlayer() {

            // Called by the SDK with the stitched stream URL. The current source is copied with
            // that URL and without IMA properties, and the list argument is not used.
            @Override
            public void loadUrl(final String s, final List<HashMap<String, String>> list) {
                final Source newSource = new SourceBuilder(source)
                        .setUrl(s)
                        .setImaDaiProperties(null)
                        .build();
                videoPlayer.load(newSource, resetPosition);
            }

            @Override
            public void pause() {
                videoPlayer.pause();
            }

            @Override
            public void resume() {
                videoPlayer.play();
            }

            @Override
            public void addCallback(final VideoStreamPlayerCallback videoStreamPlayerCallback) {
                // Kept until removeCallback; onUserTextReceived walks this list.
                playerCallbacks.add(videoStreamPlayerCallback);
            }

            @Override
            public void removeCallback(final VideoStreamPlayerCallback videoStreamPlayerCallback) {
                playerCallbacks.remove(videoStreamPlayerCallback);
            }

            @Override
            public void onAdBreakStarted() {
                Log.i(TAG, "Ad Break Started");
            }

            @Override
            public void onAdBreakEnded() {
                // Execute SnapBack, play ad break first, then seek to target position.
                if (CONTENT_POSITION_UNSET != snapBackTimeMs) {
                    Log.i(TAG, "SnapBack finish, seek to " + snapBackTimeMs + " ms.");
                    videoPlayer.getExoPlayer().seekTo(snapBackTimeMs);
                }
                snapBackTimeMs = CONTENT_POSITION_UNSET;

                Log.i(TAG, "Ad Break Ended");
            }

            @Override
            public void onAdPeriodStarted() {
                Log.i(TAG, "Ad Period Started");
            }

            @Override
            public void onAdPeriodEnded() {
                Log.i(TAG, "Ad Period Ended");
            }

            @Override
            public void seek(long timeMs) {
                // The SDK's time goes straight to ExoPlayer unchanged.
                videoPlayer.getExoPlayer().seekTo(timeMs);
            }

            @Override
            public VideoProgressUpdate getContentProgress() {
                // After release the player reference is null, so the SDK is told the time is not
                // ready.
                if (null == videoPlayer) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                // Reports the player's offset position with its duration.
                return new VideoProgressUpdate(videoPlayer.getCurrentOffsetPositionMs(), videoPlayer.getDuration());
            }

            @Override
            public int getVolume() {
                // Volume is always reported as 100.
                return 100;
            }
        };
    }

    private ImaDaiProperties getImaDaiProperties() {
        return this.source == null ? null : this.source.getImaDaiProperties();
    }

    /**
     * Builds two index-aligned arrays from the cue points, e.g. two cue points give length-2
     * arrays where index 1 holds the second break's start and played flag; both are empty before
     * the StreamManager exists.
     */
    private AdInfo getAdInfo() {
        final List<CuePoint> cuePoints = getAllCuePoints();
        final long[] startTimes = new long[cuePoints.size()];
        final boolean[] playedFlags = new boolean[cuePoints.size()];
        for (int i = 0; i < cuePoints.size(); i++) {
            startTimes[i] = cuePoints.get(i).getStartTimeMs();
            playedFlags[i] = cuePoints.get(i).isPlayed();
        }
        return new AdInfo(startTimes, playedFlags);
    }

    private List<CuePoint> getAllCuePoints() {
        if (null == this.streamManager) {
            return new ArrayList<>();
        }
        return this.streamManager.getCuePoints();
    }

    /**
     * from and until are the epoch-second bounds checked by areAdTagParametersValidForSeek.
     * Nothing happens before the StreamManager is loaded or after release. The values are stored
     * on the properties so later seeks check the new window, and the map goes to the SDK.
     */
    public void replaceAdTagParameters(final AdTagParameters adTagParameters, final long from, final long until) {
        Log.i(TAG, "replaceAdTagParameters, from " + from + " until " + until);

        final ImaDaiProperties imaDaiProperties = this.getImaDaiProperties();
        if (null == this.streamManager || null == imaDaiProperties || null == videoPlayer) {
            return;
        }
        imaDaiProperties.setAdTagParameters(adTagParameters);
        imaDaiProperties.setAdTagParametersValidFrom(from);
        imaDaiProperties.setAdTagParametersValidUntil(until);
        this.streamManager.replaceAdTagParameters(AdTagParametersHelper.toMap(adTagParameters));
        // With no pending seek, replacing the parameters is all that is needed.
        if (this.pendingSeekPositionMs == CONTENT_POSITION_UNSET) {
            return;
        }

        // The new window covers the pending target, so the seek is repeated and the pending state
        // cleared; otherwise the listener is asked again and the target stays pending.
        if (areAdTagParametersValidForSeek(pendingSeekPositionMs)) {
            videoPlayer.getExoPlayer().seekTo(this.pendingSeekPositionMs);
            this.pendingSeekPositionMs = CONTENT_POSITION_UNSET;
            return;
        }
        Log.i(TAG, "replaceAdTagParameters again, pending positionMs " + this.pendingSeekPositionMs);
        adEventListener.onRequireAdTagParameters(this.pendingSeekPositionMs);
    }

    @Override
    public void onAdError(final AdErrorEvent adErrorEvent) {
        // The listener is told of the error before any fallback source is loaded.
        this.currentAd = null;
        this.adEventListener.onAdError(adErrorEvent);
        Log.e(TAG, adErrorEvent.getError().getMessage());
        final ImaDaiProperties imaDaiProperties = this.getImaDaiProperties();
        final Uri fallbackUri = null == imaDaiProperties ? null : imaDaiProperties.getFallbackUri();
        if (null != fallbackUri && null != videoPlayer) {
            Log.i(TAG, "Playing fallback Url - " + fallbackUri);
            // The fallback copy swaps in the fallback URI, drops IMA properties, and always resets
            // position.
            final Source newSource = new SourceBuilder(source)
                    .setUri(fallbackUri)
                    .setImaDaiProperties(null)
                    .build();
            videoPlayer.load(newSource, true);
        }
    }

    @Override
    public void onAdEvent(final AdEvent adEvent) {

        // currentAd tracks the ad from STARTED until COMPLETED so onAdPause and onAdPlay can
        // attach it to their synthetic events.
        if (adEvent.getType() == AdEvent.AdEventType.STARTED) {
            this.currentAd = adEvent;
        } else if (adEvent.getType() == AdEvent.AdEventType.COMPLETED) {
            this.currentAd = null;
        }

        // Ad info is gathered only for CUEPOINTS_CHANGED; every other event passes null.
        this.adEventListener.onAdEvent(adEvent, adEvent.getType() == AdEvent.AdEventType.CUEPOINTS_CHANGED ? this.getAdInfo() : null);

        // Progress events reach the listener but are not logged.
        if (adEvent.getType() == AdEvent.AdEventType.AD_PROGRESS) {
            return;
        }
        Log.i(TAG, "Ad Event: " + adEvent.getType());
    }

    public void onAdPause() {
        // Goes through onAdEvent so the listener sees it like an SDK event; currentAd is null
        // outside an ad.
        onAdEvent(new ImaAdEvent(AdEvent.AdEventType.PAUSED, this.currentAd));
    }

    public void onAdPlay() {
        onAdEvent(new ImaAdEvent(AdEvent.AdEventType.RESUMED, this.currentAd));
    }

    @Override
    public void onAdsManagerLoaded(final AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // The manager may be null; the listener is given it either way.
        this.streamManager = adsManagerLoadedEvent.getStreamManager();
        if (null != this.streamManager) {
            // Listeners are attached before init so events raised during init also arrive here.
            this.streamManager.addAdEventListener(this);
            this.streamManager.addAdErrorListener(this);
            this.streamManager.init();
        }
        this.adEventListener.setStreamManager(this.streamManager);
    }

    /**
     * Destroys the StreamManager, releases the AdsLoader, and drops the player reference, which
     * turns onSeek, getContentProgress, replaceAdTagParameters and the error fallback into no-ops.
     */
    public void release() {
        this.adEventListener.release();
        if (null != this.streamManager) {
            this.streamManager.destroy();
            this.streamManager = null;
        }
        this.videoPlayer = null;
        if (null != this.adsLoader) {
            this.adsLoader.release();
            this.adsLoader = null;
        }
    }

}
