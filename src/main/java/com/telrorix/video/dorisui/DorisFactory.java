package com.telrorix.video.dorisui;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.telrorix.video.TrackPreferenceStorage;
import com.alletec.doris.DorisPlayer;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.clipinsertion.ExoDorisClipInsertionBuilder;
import com.alletec.doris.custom.ui.Doris;
import com.alletec.doris.custom.ui.DorisGlue;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewController;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.ext.audioonly.AudioService;
import com.alletec.doris.ext.imacsai.ExoDorisImaCsaiBuilder;
import com.alletec.doris.ext.imacsailive.ExoDorisImaCsaiLiveBuilder;
import com.alletec.doris.ext.imadai.ExoDorisImaDaiBuilder;
import com.alletec.doris.ext.mediatailor.ssai.ExoDorisAmtSsaiBuilder;
import com.alletec.doris.ext.yossai.ExoDorisYoSsaiBuilder;
import com.alletec.doris.plugin.Plugin;

import java.util.List;

public class DorisFactory {

    private DorisFactory() {
        // Prevents instantiation
    }

    public static Doris create(Context context, SourceProperties properties, PlayerView dorisView,
                                      MainViewModel mainViewModel, List<Plugin> plugins, AudioService bindService,
                                      DorisOutput output) {
        DorisGlue glue = new DorisGlue();
        DorisViewController viewController = new DorisViewController(context, properties, dorisView, glue, mainViewModel);
        DorisPlayer player = bindService != null
                ? bindService.getPlayerInstance()
                : createPlayer(
                context, properties, null, 0, plugins, dorisView.getSurfaceView(), dorisView.getSecondarySurfaceView(), getParametersBuilder(context), dorisView
        );
        player.setDorisListener(glue);
        glue.setOutput(output);
        glue.setView(viewController);
        glue.setPlayer(player);
        return new Doris(glue, viewController, player, bindService);
    }

    public static ExoDoris createPlayer(
            final Context context,
            final SourceProperties sourceProperties,
            String userAgent,
            int dorisLoadBufferMs,
            final List<Plugin> plugins,
            SurfaceView surfaceView,
            SurfaceView secondarySurfaceView,
            DefaultTrackSelector.Parameters.Builder parametersBuilder,
            AdViewProvider provider) {
        boolean playWhenReady = !sourceProperties.hasToResume();
        return (
                sourceProperties.source.yossai != null ? new ExoDorisYoSsaiBuilder(context)
                        .setAdViewProvider(Assertions.checkNotNull(provider))
                        .setAdGlobalSettings(sourceProperties.source.adGlobalSettings) :
                        sourceProperties.source.imaDai != null
                                ? new ExoDorisImaDaiBuilder(context).setAdViewProvider(Assertions.checkNotNull(provider))
                                : sourceProperties.source.amtSsai != null
                                ? new ExoDorisAmtSsaiBuilder(context)
                                .setAdViewProvider(Assertions.checkNotNull(provider))
                                .setAdGlobalSettings(sourceProperties.source.adGlobalSettings)
                                : sourceProperties.hasImaCsaiMidRoll()
                                ? new ExoDorisImaCsaiLiveBuilder(context)
                                .setLiveAdSurfaceView(secondarySurfaceView).setAdViewProvider(Assertions.checkNotNull(provider))
                                : sourceProperties.hasImaCsaiPreRoll()
                                ? new ExoDorisImaCsaiBuilder(context).setAdViewProvider(Assertions.checkNotNull(provider))
                                : sourceProperties.metadata.hasClip
                                ? new ExoDorisClipInsertionBuilder(context)
                                .setClipSurfaceView(secondarySurfaceView)
                                : new ExoDorisBuilder(context))
                .setPlayWhenReady(playWhenReady)
                .setUserAgent(userAgent)
                .setLoadBufferMs(dorisLoadBufferMs)
                .setForwardIncrementMs(sourceProperties.source.seekForwardIntervalMs)
                .setRewindIncrementMs(sourceProperties.source.seekBackwardIntervalMs)
                .setPlugins(plugins)
                .setSurfaceView(surfaceView)
                .setParamsBuilder(parametersBuilder)
                .setPlaybackQuality(sourceProperties.source.playbackQuality)
                .setTracksPolicy(sourceProperties.source.tracksPolicy)
                .setVolume(sourceProperties.source.audioVolume)
                .build();
    }

    private static DefaultTrackSelector.Parameters.Builder getParametersBuilder(Context context) {
        if (context == null) return null;
        DefaultTrackSelector.Parameters.Builder parametersBuilder = new DefaultTrackSelector.Parameters.Builder(
                context
        );
        TrackPreferenceStorage preferences = TrackPreferenceStorage.getInstance(context);
        if (!preferences.isEnabled()) return null;
        if (preferences.isNoSubtitlePreferred()) {
            parametersBuilder.setDisabledTextTrackSelectionFlags(C.SELECTION_FLAG_DEFAULT);
        } else {
            parametersBuilder.setPreferredTextLanguage(preferences.getPreferredSubtitleLanguage());
        }
        return parametersBuilder;
    }
}
