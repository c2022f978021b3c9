/*
 * Reports an ExoPlayer's playback, errors and ads to Mux analytics through a MuxStatsSdkMedia3
 * monitor that the constructor builds only when the player data has a non-empty environment key.
 * Without that monitor, or after release(), each public method does nothing or returns null.
 * Custom data slot 1 holds the user id, slot 2 a playback quality label and slot 3 the selected
 * audio track label. Player errors are reported by hand as MuxErrorException messages built from
 * the cause class, error code name and cause message, since automatic error tracking is turned
 * off. YO_SSAI ad events are mapped to Mux ad events with ad ids attached and sent through the
 * monitor's ad collector, whose ad state is opened on break start and closed on break end.
 */
package com.alletec.doris.analytics.mux;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.alletec.doris.R;
import com.alletec.doris.analytics.AnalyticsPlugin;
import com.alletec.doris.datasaver.DataSaverUtils;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisAdEvent;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.mux.stats.sdk.core.MuxSDKViewOrientation;
import com.mux.stats.sdk.core.events.playback.AdBreakEndEvent;
import com.mux.stats.sdk.core.events.playback.AdBreakStartEvent;
import com.mux.stats.sdk.core.events.playback.AdEndedEvent;
import com.mux.stats.sdk.core.events.playback.AdFirstQuartileEvent;
import com.mux.stats.sdk.core.events.playback.AdMidpointEvent;
import com.mux.stats.sdk.core.events.playback.AdPauseEvent;
import com.mux.stats.sdk.core.events.playback.AdPlayEvent;
import com.mux.stats.sdk.core.events.playback.AdPlayingEvent;
import com.mux.stats.sdk.core.events.playback.AdThirdQuartileEvent;
import com.mux.stats.sdk.core.model.AdData;
import com.mux.stats.sdk.core.model.CustomData;
import com.mux.stats.sdk.core.model.CustomerData;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;
import com.mux.stats.sdk.media3_ima.MuxImaAdsListener;
import com.mux.stats.sdk.muxstats.AdCollector;
import com.mux.stats.sdk.muxstats.ExoPlayerBinding;
import com.mux.stats.sdk.muxstats.MuxErrorException;
import com.mux.stats.sdk.muxstats.MuxStatsSdkMedia3;

public class MuxPlugin extends AnalyticsPlugin {
    /**
     * Used only for the log line written on an unrecognised orientation.
     */
    private static final String TAG = MuxPlugin.class.getCanonicalName();

    /**
     * Stays null when no environment key was given, and is set back to null by release(), so each
     * use is guarded.
     */
    private MuxStatsSdkMedia3<ExoPlayer> muxStatsExoPlayer;
    /**
     * The last MuxData applied; videoChange compares against it to skip a change that repeats the
     * current data.
     */
    private MuxData muxData;

    /**
     * Sent for ExoPlaybackExceptions that fall outside the source, unexpected and
     * decoder-initialisation paths, for example a renderer error with some other cause.
     */
    private static final int UNKNOWN_ERROR_CODE = -1;
    /**
     * Labels sent as custom data 2, chosen by getPlaybackQualityDataPoint.
     */
    private static final String CUSTOM_DATA_HIGHER_BANDWIDTH = "Higher Bandwidth";
    private static final String CUSTOM_DATA_DATA_SAVER = "Data Saver";
    private static final String CUSTOM_DATA_HIGHER_BANDWIDTH_AUTO = "Higher Bandwidth (Auto)";
    private static final String CUSTOM_DATA_DATA_SAVER_AUTO = "Data Saver (Auto)";

    public MuxPlugin(
            Context context,
            ExoPlayer player,
            MuxData muxData,
            String userId,
            PlaybackQuality playbackQuality,
            String videoKey
    ) {
        super(context, player);
        this.muxData = muxData;

        CustomerPlayerData customerPlayerData = muxData.getCustomerPlayerData(context);
        CustomerVideoData customerVideoData = muxData.getCustomerVideoData(videoKey);

        // The environment key gates all Mux reporting: with no player data or an empty key the
        // monitor is never created.
        if (customerPlayerData != null && !customerPlayerData.getEnvironmentKey().isEmpty()) {
            CustomerData customerData = new CustomerData(customerPlayerData, customerVideoData, null);

            CustomData customData = new CustomData();
            // Slot 1 and slot 2 are left unset when their inputs are null.
            if (userId != null) {
                customData.setCustomData1(userId);
            }
            if (playbackQuality != null) {
                customData.setCustomData2(getPlaybackQualityDataPoint(playbackQuality));
            }
            customerData.setCustomData(customData);

            // Errors are reported through onError instead of by the monitor, which is why
            // automatic tracking is disabled right after creation.
            muxStatsExoPlayer = new MuxStatsSdkMedia3<>(
                    context,
                    customerPlayerData.getEnvironmentKey(),
                    customerData,
                    player,
                    null,
                    new ExoPlayerBinding()
            );
            // Set autoError tracking to false
            muxStatsExoPlayer.setAutomaticErrorTracking(false);
        }
    }

    public void setDeviceOrientation(int orientation) {
        if (muxStatsExoPlayer != null) {
            // Forward the device orientation to Mux
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    muxStatsExoPlayer.orientationChange(MuxSDKViewOrientation.PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    muxStatsExoPlayer.orientationChange(MuxSDKViewOrientation.LANDSCAPE);
                    break;
                default:
                    // Any value other than portrait or landscape, such as ORIENTATION_UNDEFINED,
                    // is only logged, with the number placed in front of the resource string.
                    Log.e(TAG, orientation + context.getString(R.string.invalid_orientation_error));
                    break;
            }
        }
    }

    @Override
    public void onError(@NonNull PlaybackException error) {
        // ExoPlaybackExceptions get type-specific messages; other errors are sent as "CODE_NAME:
        // message" with the player's own error code.
        if (error instanceof ExoPlaybackException) {
            handleExoPlaybackException((ExoPlaybackException) error);
        } else {
            if (muxStatsExoPlayer == null) return;
            String message = error.getErrorCodeName() + ": " + error.getMessage();
            muxStatsExoPlayer.error(new MuxErrorException(error.errorCode, message));
        }
    }

    private void handleExoPlaybackException(ExoPlaybackException error) {
        if (muxStatsExoPlayer == null) return;
        String message;

        // Only a renderer error whose cause is a decoder initialisation failure takes this path;
        // other renderer errors reach the final branch and are sent with UNKNOWN_ERROR_CODE.
        if (error.type == ExoPlaybackException.TYPE_RENDERER
                && error.getRendererException() instanceof MediaCodecRenderer.DecoderInitializationException) {
            // Special case for decoder initialization failures.
            MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                    (MediaCodecRenderer.DecoderInitializationException) error.getRendererException();

            handleRendererException(error, decoderInitializationException);
        } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            Exception cause = error.getSourceException();
            // Gives, for an IOException cause, a message shaped like "java.io.IOException -
            // ERROR_CODE_NAME: cause message".
            message = cause.getClass().getCanonicalName()
                    + " - "
                    + error.getErrorCodeName()
                    + ": "
                    + cause.getMessage();

            muxStatsExoPlayer.error(new MuxErrorException(error.errorCode, message));

        } else if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
            Exception cause = error.getUnexpectedException();
            message = cause.getClass().getCanonicalName()
                    + " - "
                    + error.getErrorCodeName()
                    + ": "
                    + cause.getMessage();

            muxStatsExoPlayer.error(new MuxErrorException(error.errorCode, message));
        } else {
            // The exception's own message is used here because no cause is extracted for these
            // types.
            message = error.getMessage();
            muxStatsExoPlayer.error(new MuxErrorException(UNKNOWN_ERROR_CODE, message));
        }

    }

    /**
     * Picks a reason by the first matching check: no codec info, then a DecoderQueryException
     * cause, then a secure decoder being required, else no decoder. The error code name is
     * prefixed, e.g. "CODE_NAME: No decoder for video/avc".
     */
    private void handleRendererException(
            @NonNull PlaybackException error,
            @NonNull MediaCodecRenderer.DecoderInitializationException cause
    ) {
        String errorMessage;
        if (cause.codecInfo == null) {
            errorMessage = ": Unable to instantiate decoder for " + cause.mimeType;
        } else if (cause.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
            errorMessage = ": Unable to query device decoders";
        } else if (cause.secureDecoderRequired) {
            errorMessage = ": No secure decoder for " + cause.mimeType;
        } else {
            errorMessage = ": No decoder for " + cause.mimeType;
        }

        errorMessage = error.getErrorCodeName() + errorMessage;
        // Called only after handleExoPlaybackException has checked the monitor, so it is non-null
        // here.
        muxStatsExoPlayer.error(new MuxErrorException(error.errorCode, errorMessage));
    }

    public void videoChange(MuxData muxData, String videoKey) {
        // The equality check looks only at muxData, so passing equal data returns early whatever
        // videoKey is.
        if (muxStatsExoPlayer == null || muxData.equals(this.muxData)) return;
        this.muxData = muxData;
        CustomerVideoData customerVideoData = muxData.getCustomerVideoData(videoKey);
        // Tells Mux a new video has started, with video data built from the new MuxData and key.
        muxStatsExoPlayer.videoChange(customerVideoData);
    }

    public void setVideoSurfaceView(View videoSurfaceView) {
        if (muxStatsExoPlayer == null) return;
        muxStatsExoPlayer.setPlayerView(videoSurfaceView);
        // The screen size is sent again each time a view is set.
        setMuxStatsScreenSize();
    }

    private void setMuxStatsScreenSize() {
        if (muxStatsExoPlayer == null) return;

        Activity activity = getActivity();
        // Without an Activity there is no window to measure, so no screen size is reported.
        if (activity == null) return;

        Point screenSize = new Point();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getSize(screenSize);

        muxStatsExoPlayer.setScreenSize(screenSize.x, screenSize.y);
    }

    /**
     * Follows getBaseContext through the wrapper chain and returns the first Activity; the loop
     * ends with null once it reaches a context that is not a ContextWrapper.
     */
    private Activity getActivity() {
        Context context = this.context;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public MuxImaAdsListener getImaAdsListener(
            AdEvent.AdEventListener adEventListener,
            AdErrorEvent.AdErrorListener adErrorListener
    ) {
        // Callers get null when monitoring is inactive and must handle it.
        if (muxStatsExoPlayer == null) return null;
        // The listener is tied to the monitor and also takes the given IMA event and error
        // listeners.
        return MuxImaAdsListener.newListener(
                muxStatsExoPlayer,
                adEventListener,
                adErrorListener
        );
    }

    @Override
    public void release() {
        if (muxStatsExoPlayer != null) {
            muxStatsExoPlayer.release();
            // Clearing the field makes later calls no-ops and a second release() harmless.
            muxStatsExoPlayer = null;
        }
    }

    /**
     * Maps quality to a label: LOW gives "Data Saver"; AUTO gives "Data Saver (Auto)" when
     * DataSaverUtils.shouldCapBandwidth is true, else "Higher Bandwidth (Auto)"; null and other
     * values give "Higher Bandwidth".
     */
    private String getPlaybackQualityDataPoint(PlaybackQuality playbackQuality) {
        if (playbackQuality == null) {
            return CUSTOM_DATA_HIGHER_BANDWIDTH;
        }
        switch (playbackQuality) {
            case LOW:
                return CUSTOM_DATA_DATA_SAVER;
            case AUTO:
                boolean shouldBeConsideredDataSaver = DataSaverUtils.shouldCapBandwidth(context, playbackQuality);
                return shouldBeConsideredDataSaver ? CUSTOM_DATA_DATA_SAVER_AUTO : CUSTOM_DATA_HIGHER_BANDWIDTH_AUTO;
            default:
                return CUSTOM_DATA_HIGHER_BANDWIDTH;
        }
    }

    @Override
    public void onSelectAudioTrack(String displayLabel) {
        // Stores the label in custom data 3 and pushes an update only when it changed; e.g.
        // "English" selected again while "English" is stored returns without an update.
        if (muxStatsExoPlayer == null) { return; }
        CustomerData customerData = muxStatsExoPlayer.getCustomerData();
        if (customerData == null) { return; }
        CustomData customData = customerData.getCustomData();
        // A missing CustomData counts as an empty current track.
        String currentAudioTrack = customData == null ? "" : customData.getCustomData3();
        if (Util.areEqual(currentAudioTrack, displayLabel)) { return; }
        // A new CustomData is made only when none exists, so an existing one keeps slots 1 and 2.
        if (customData == null) { customData = new CustomData(); }
        customData.setCustomData3(displayLabel);
        customerData.setCustomData(customData);
        // Sends the changed customer data to Mux for the current view.
        muxStatsExoPlayer.updateCustomerData(customerData);
    }

    /**
     Dispatch {@link DorisAdEvent ad events} to MUX
     The ad type is reflected in the {@link DorisAdEvent#details} object
    */
    @Override
    public void onAdEvent(DorisAdEvent adEvent) {
        if (muxStatsExoPlayer == null) { return; }

        // Only YO_SSAI ads are handled here; other ad types are ignored.
        if (adEvent.details.adType == DorisAdEvent.AdType.YO_SSAI) {
            handleVelnoDexAdEvent(adEvent);
        }
    }

    private void handleVelnoDexAdEvent(DorisAdEvent adEvent) {
        Player player = muxStatsExoPlayer.getBoundPlayer();
        // All mapped events go through the monitor's ad collector, which tracks whether ads are
        // playing.
        AdCollector adCollector = muxStatsExoPlayer.getAdCollector();

        switch (adEvent.event) {
            case AD_BREAK_STARTED:
            // The collector is put into ad state before the break start event is sent.
            adCollector.onStartPlayingAds();
            dispatchEvent(player, adCollector, new AdBreakStartEvent(null), adEvent);
            break;
            case AD_LOADED:
            dispatchEvent(player, adCollector, new AdPlayEvent(null), adEvent);
            break;
            case AD_STARTED:
            dispatchEvent(player, adCollector, new AdPlayingEvent(null), adEvent);
            break;
            case AD_FIRST_QUARTILE:
            dispatchEvent(player, adCollector, new AdFirstQuartileEvent(null), adEvent);
            break;
            case AD_MIDPOINT:
            dispatchEvent(player, adCollector, new AdMidpointEvent(null), adEvent);
            break;
            case AD_THIRD_QUARTILE:
            dispatchEvent(player, adCollector, new AdThirdQuartileEvent(null), adEvent);
            break;
            case AD_PAUSED:
            // A pause reported while the player is not set to play and still at position 0 sends
            // nothing.
            if (!player.getPlayWhenReady() && player.getCurrentPosition() == 0) { return; }
            dispatchEvent(player, adCollector, new AdPauseEvent(null), adEvent);
            break;
            case AD_RESUMED:
            // A resume sends play followed by playing, the same pair sent by a load and a start.
            dispatchEvent(player, adCollector, new AdPlayEvent(null), adEvent);
            dispatchEvent(player, adCollector, new AdPlayingEvent(null), adEvent);
            break;
            // A skip is reported to Mux the same way as an ended ad.
            case AD_SKIPPED:
            /* fall-through */
            case AD_ENDED:
            dispatchEvent(player, adCollector, new AdEndedEvent(null), adEvent);
            break;
            case AD_BREAK_ENDED:
            dispatchEvent(player, adCollector, new AdBreakEndEvent(null), adEvent);
            // After the break end event, the collector leaves ad state; the flag is true only when
            // the player is set to play and in STATE_READY.
            adCollector.onFinishPlayingAds(player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY);
            break;
            case ERROR:
            // Fully qualified because the IMA AdErrorEvent is imported under the same simple name.
            dispatchEvent(player, adCollector, new com.mux.stats.sdk.core.events.playback.AdErrorEvent(null), adEvent);
            break;
        }
    }

    private void dispatchEvent(Player player, AdCollector adCollector,
            com.mux.stats.sdk.core.events.playback.AdEvent muxEvent, DorisAdEvent adEvent) {
        // Ad data is attached before dispatch so every sent event carries the ad ids.
        setupAdViewData(player, muxEvent, adEvent);
        adCollector.dispatch(muxEvent);
    }

    private void setupAdViewData(Player player, com.mux.stats.sdk.core.events.playback.AdEvent muxEvent,
            DorisAdEvent adEvent) {
        AdData adData = new AdData();

        // The ad tag URL is set only when the current media item has an ads configuration;
        // otherwise it is left unset.
        if (player.getCurrentMediaItem() != null
            && player.getCurrentMediaItem().localConfiguration != null
            && player.getCurrentMediaItem().localConfiguration.adsConfiguration != null) {
            adData.setAdTagUrl(player.getCurrentMediaItem().localConfiguration.adsConfiguration.adTagUri.toString());
        }
        // Ad, creative and universal ids come from the event details.
        adData.setAdId(adEvent.details.adId);
        adData.setAdCreativeId(adEvent.details.creativeId);
        adData.setAdUniversalId(adEvent.details.adUniversalId);
        muxEvent.setAdData(adData);
    }

}
