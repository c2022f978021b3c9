/*
 * Wraps the base ExoDoris player for AMT SSAI playback, adding an ad overlay view and
 * picture-in-picture handling. The constructor creates the overlay inside the provider's ad view
 * group, registers with the shared PiP controller and makes this object the base player's
 * listener, so player and ad events pass through here before reaching the caller's output. load
 * stores the source and clears timelineReady, and onFirstTimeline later sets it and starts the
 * resume seek. dispatchPlayerEvent installs a new timeline adjuster and reports it on the main
 * thread, and release unregisters from the PiP controller.
 */
package com.alletec.doris.ext.mediatailor.ssai;

import android.content.Context;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.endeavor.TimelineAdjuster;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.beacon.BeaconManager;
import com.alletec.doris.common.ad.AdGlobalSettings;
import com.alletec.doris.common.ad.ui.DorisAdOverlayFactory;
import com.alletec.doris.common.ad.ui.DorisAdOverlayView;
import com.alletec.doris.common.ad.util.AdUtil;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.pip.PictureInPictureController;
import com.alletec.doris.plugin.Plugin;

import java.util.List;

import okhttp3.Interceptor;

/** Implementation of {@link ExoDoris} with support for AMT SSAI playback. */
public class ExoDorisAmtSsaiPlayer extends ExoDoris implements DorisPlayerOutput, PictureInPictureController.EventListener {

    private static final String TAG = "ExoDorisAmtSsaiPlayer";

    /**
     * Created once per player, hidden while in picture-in-picture and told whether the content is
     * live once the first timeline arrives.
     */
    protected final DorisAdOverlayView adOverlayView;
    protected final PictureInPictureController pipController;

    /**
     * Holds the source from the most recent load, so getContentType and isAmtPlayback depend on
     * load having been called first.
     */
    private Source source;
    /**
     * The caller's listener, replaced by DUMMY_PLAYER_OUTPUT when null is passed so the forwarding
     * methods always have a target once a listener has been set.
     */
    private DorisPlayerOutput output;
    /**
     * False from each load until onFirstTimeline runs for that source.
     */
    private boolean timelineReady;

    public ExoDorisAmtSsaiPlayer(
            @NonNull Context context,
            boolean playWhenReady,
            String userAgent,
            int loadBufferMs,
            long httpTimeoutMs,
            long forwardIncrementMs,
            long rewindIncrementMs,
            boolean enableManifestScte35,
            float audioVolume,
            PlaybackQuality playbackQuality,
            List<Plugin> plugins,
            SurfaceView surfaceView,
            DefaultTrackSelector.Parameters buildParameters,
            RenderersFactory renderersFactory,
            Clock clock,
            Interceptor networkInterceptor,
            CmcdConfiguration.Factory cmcdConfigurationFactory,
            TracksPolicy tracksPolicy,
            @NonNull AdViewProvider adViewProvider,
            AdGlobalSettings adGlobalSettings,
            BeaconManager beaconManager
    ) {
        super(
            context,
            playWhenReady,
            userAgent,
            loadBufferMs,
            httpTimeoutMs,
            forwardIncrementMs,
            rewindIncrementMs,
            enableManifestScte35,
            audioVolume,
            playbackQuality,
            plugins,
            surfaceView,
            buildParameters,
            renderersFactory,
            clock,
            networkInterceptor,
            cmcdConfigurationFactory,
            tracksPolicy,
            beaconManager
        );
        // Util.isTv selects the TV or non-TV overlay variant.
        this.adOverlayView = DorisAdOverlayFactory.createView(Util.isTv(context), adViewProvider.getAdViewGroup(), adGlobalSettings);
        this.pipController = PictureInPictureController.getInstance();
        this.pipController.addEventListener(this);
        // Calling super bypasses this class's override, so the base player reports to this object
        // while the override keeps the caller's output, giving the chain base player, then this,
        // then output.
        super.setDorisListener(this);
    }

    protected void dispatchPlayerEvent(TimelineAdjuster timelineAdjuster) {
        // The converter is switched immediately on the calling thread, before the event is
        // delivered, so listeners that receive the event already see the new adjuster in effect.
        timelineConverter.setTimelineAdjuster(timelineAdjuster);
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.TIMELINE_ADJUSTER_CHANGED);
        event.details.timelineAdjuster = timelineAdjuster;

        // Off the main looper, delivery is posted through the overlay view so the output callback
        // runs on the UI thread.
        if (AdUtil.isInMainLooper()) {
            output.onPlayerEvent(event);
        } else {
            adOverlayView.post(() -> output.onPlayerEvent(event));
        }
    }

    void onFirstTimeline() {
        // Set before the resume seek so that code reached from maybeSeekToResume already sees the
        // timeline as ready.
        timelineReady = true;
        resumeHandler.maybeSeekToResume();
        adOverlayView.setIsLive(isDynamicUpdate());
    }

    boolean isDynamicUpdate() {
        // relies on ExoPlayer's current media item rather than the source's stream type
        return getExoPlayer().isCurrentMediaItemLive();
    }

    int getContentType() {
        return source.getContentType();
    }

    @Override
    public void load(Source source, boolean allowUseDefaultTimeline) {
        // Cleared before the base load so the flag stays false for the new source until its own
        // first timeline arrives.
        timelineReady = false;
        // Stored before the base load, so anything reached during that load sees the new source's
        // content type.
        this.source = source;
        super.load(source, allowUseDefaultTimeline);
    }

    @Override
    public void setDorisListener(@Nullable DorisPlayerOutput output) {
        this.output = output == null ? DUMMY_PLAYER_OUTPUT : output;
    }

    @Override
    public void release() {
        // The PiP controller is a shared instance, so this player is unregistered first to stop it
        // from holding a reference after release.
        pipController.removeEventListener(this);
        super.release();
    }

    //region - DorisPlayerOutput

    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
        output.onPlayerEvent(event);
    }

    @Override
    public void onAdEvent(DorisAdEvent event) {
        output.onAdEvent(event);
    }

    //endregion - DorisPlayerOutput

    //region - PictureInPictureController.EventListener

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // Entering PiP always hides the overlay, while leaving PiP shows it again only when
        // isOverlayEnabled returns true.
        if (isInPictureInPictureMode) {
            adOverlayView.hide();
        } else if (adOverlayView.isOverlayEnabled()) {
            adOverlayView.show();
        }
    }

    //endregion - PictureInPictureController.EventListener

    private boolean isAmtPlayback() {
        // Compares the ad type of the source from the latest load against AMT_SSAI.
        return Source.getAdType(this.source) == DorisAdEvent.AdType.AMT_SSAI;
    }
}
