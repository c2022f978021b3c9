/*
 * Wraps a media3 ExoPlayer behind the DorisPlayer interface. The constructor builds the renderers,
 * track selector, load control, bandwidth meter and clock, then creates the ExoPlayer with a media
 * session. Each load call rebuilds per-source state in a fixed order: the seek range and resume
 * position, the output plugin and playback-stats listeners, the Mux and Conviva analytics, the
 * offline or OkHttp data source factory, and preview thumbnails. Only after that does it create
 * the media source and prepare the player. Position and duration getters pass raw player values
 * through TimelineConverter to give seekbar milliseconds, and seeks convert back the other way.
 */
package com.alletec.doris;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.util.Clock;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DrmKeyStatusMediaDrmProvider;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.session.ext.MediaSessionConnector;

import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.alletec.doris.analytics.conviva.ConvivaPlugin;
import com.alletec.doris.analytics.mux.MuxData;
import com.alletec.doris.analytics.mux.MuxPlugin;
import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.analytics.playback.PlaybackStatsProvider;
import com.alletec.doris.beacon.BeaconManager;
import com.alletec.doris.datasaver.DataSaverUtils;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.internal.DorisAdHandler;
import com.alletec.doris.internal.ManifestScte35Handler;
import com.alletec.doris.internal.MultiKeyTracksHandler;
import com.alletec.doris.internal.PlaybackErrorHandler;
import com.alletec.doris.internal.ResumePositionHandler;
import com.alletec.doris.internal.TimelineConverter;
import com.alletec.doris.internal.TrackPolicyHandler;
import com.alletec.doris.internal.preview.BIFReader;
import com.alletec.doris.internal.preview.PreviewProvider;
import com.alletec.doris.internal.preview.VttThumbnailExtractor;
import com.alletec.doris.plugin.Plugin;
import com.alletec.doris.source.DorisMediaSourceFactory;
import com.alletec.doris.upstream.DorisOkhttpHelper;
import com.alletec.doris.util.DorisEventLogger;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Most collaborators are built once in the constructor and shared by every load. outputPlugin, the
 * analytics plugins, dataSourceFactory and previewProvider are replaced for each source.
 */
@SuppressWarnings("WeakerAccess") //public API
public class ExoDoris implements DorisPlayer, DorisPlayerMuxIntegration {

    /**
     * 120,000 ms. In getCurrentVideoType a live item whose content duration exceeds this is
     * LIVE_WITH_DVR, so a 300,000 ms live window counts as DVR and a 90,000 ms one as plain LIVE.
     */
    public static final long MIN_LENGTH_OF_DVR_MS = 2 * 60 * 1000;
    protected final Context context;
    protected final SurfaceView surfaceView;
    protected final String userAgent;

    /**
     * The ad and error handlers each receive every Mux and Conviva plugin when it is created and
     * drop it again when that plugin is released.
     */
    protected final DorisAdHandler adHandler;
    protected final ManifestScte35Handler manifestScte35Handler;
    /**
     * A single reusable window that getWindowStartTimeInTimeline and requestPreviewImage fill
     * through getWindow. Its values are read right after each fill, before another call can
     * overwrite them.
     */
    protected final Timeline.Window window;
    protected final TimelineConverter timelineConverter;
    protected final ResumePositionHandler resumeHandler;
    protected final PlaybackErrorHandler errorHandler;

    protected final TrackPolicyHandler trackPolicyHandler;
    protected final MultiKeyTracksHandler multiKeyTracksHandler;
    private final PlaybackStatsProvider playbackStatsProvider;

    /**
     * Whether a resume position lying outside the limited seek range takes priority over the
     * start of that range.
     */
    public static final boolean PRIORITIZE_RESUME_POSITION_OVER_LIMITED_RANGE = true;

    /**
     * A no-op output installed by setDorisListener when it is given null, so the output field is
     * never null once the constructor has run.
     */
    public static final DorisPlayerOutput DUMMY_PLAYER_OUTPUT = new DorisPlayerOutput() { };

    private final DorisEventLogger exoEventLogger;
    private DorisPlayerOutput output;
    /**
     * Null until the first load. attachOutputPlugin replaces it on every load, and
     * buildMediaSourceFactory hands it to the DRM provider.
     */
    private DorisPlayerOutputPlugin outputPlugin;

    /**
     * Not final: setPlugins can swap the list, and the change only reaches the next
     * DorisPlayerOutputPlugin built by attachOutputPlugin.
     */
    private List<Plugin> plugins;
    protected ConvivaPlugin convivaPlugin;
    /**
     * Created on the first load that carries Mux properties and kept for later loads through
     * videoChange. releaseMuxPlugin clears it, after which getMuxPlugin falls back to
     * reuseMuxPlugin.
     */
    private MuxPlugin muxPlugin;
    // Mux plugin handed over for reuse; returned when this player has no own mux plugin
    private MuxPlugin reuseMuxPlugin;

    private ExoPlayer player;
    /**
     * The session is created and activated in initializePlayer. activateMediaSession and
     * deactivateMediaSession toggle it, and releasePlayer releases it.
     */
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private final RenderersFactory renderersFactory;
    private final ExoDorisTrackSelector trackSelector;
    private final DefaultLoadControl loadControl;
    private final DefaultBandwidthMeter bandwidthMeter;

    private final Clock clock;
    private final Interceptor interceptor;
    private final CmcdConfiguration.Factory cmcdConfigurationFactory;
    /**
     * Rebuilt by initializeDataSourceFactory on every load. The VTT preview extractor and
     * buildMediaSourceFactory both read it, so it must be set before either of them runs.
     */
    private DataSource.Factory dataSourceFactory;

    /**
     * Applied to the connect, read and write timeouts only when positive; zero or a negative value
     * leaves OkHttp's defaults in place.
     */
    private final long httpTimeoutMs;
    /**
     * Used as both the minimum and maximum buffer duration in buildLoadControl.
     */
    private final int loadBufferMs;
    /**
     * buildTrackSelector reads this during construction, so it is assigned before that call.
     * setPlaybackQuality replaces it later.
     */
    private PlaybackQuality playbackQuality;

    private BeaconManager beaconManager;
    private PreviewProvider previewProvider;

    public ExoDoris(Context context,
                    boolean playOnCreate,
                    String userAgent,
                    int loadBufferMs,
                    long httpTimeoutMs,
                    long seekForwardIncrementMs,
                    long seekBackIncrementMs,
                    boolean enableManifestScte35,
                    float initialVolume,
                    PlaybackQuality playbackQuality,
                    List<Plugin> plugins,
                    SurfaceView surfaceView,
                    DefaultTrackSelector.Parameters trackParams,
                    @Nullable RenderersFactory renderersFactory,
                    @Nullable Clock clock,
                    @Nullable Interceptor interceptor,
                    @Nullable CmcdConfiguration.Factory cmcdConfigurationFactory,
                    TracksPolicy tracksPolicy,
                    BeaconManager beaconManager) {

        this.context = context;
        this.plugins = plugins;
        this.surfaceView = surfaceView;
        this.userAgent = userAgent;
        this.loadBufferMs = loadBufferMs;
        this.httpTimeoutMs = httpTimeoutMs;
        this.exoEventLogger = new DorisEventLogger();
        this.playbackQuality = playbackQuality;
        this.beaconManager = beaconManager;

        // Must exist before buildTrackSelector, which hands it to ExoDorisTrackSelector.
        trackPolicyHandler = new TrackPolicyHandler(tracksPolicy);

        // With no factory supplied, a DefaultRenderersFactory for the context is used.
        this.renderersFactory = renderersFactory == null ? buildRenderersFactory(context) : renderersFactory;
        trackSelector = buildTrackSelector(context, trackParams);
        loadControl = buildLoadControl();
        bandwidthMeter = buildBandWidthMeter(context);
        // Falls back to Clock.DEFAULT. It has to be set before initializePlayer passes it to the
        // ExoPlayer builder.
        this.clock = clock == null ? Clock.DEFAULT : clock;
        this.interceptor = interceptor;
        this.cmcdConfigurationFactory = cmcdConfigurationFactory;

        timelineConverter = new TimelineConverter();
        resumeHandler = new ResumePositionHandler(this);
        errorHandler = new PlaybackErrorHandler(this);
        adHandler = new DorisAdHandler(resumeHandler);
        manifestScte35Handler = new ManifestScte35Handler(enableManifestScte35);
        window = new Timeline.Window();
        // Installs the dummy output. It runs after adHandler and manifestScte35Handler are built
        // because it calls into both; outputPlugin is still null here, so that branch is skipped.
        setDorisListener(null);

        // The player exists only after this call, which is why the handlers that take the player
        // are created on the next lines.
        initializePlayer(context, playOnCreate, seekForwardIncrementMs, seekBackIncrementMs, initialVolume);
        multiKeyTracksHandler = new MultiKeyTracksHandler(player);
        playbackStatsProvider = new PlaybackStatsProvider(player);
    }

    /**
     * Assembles the ExoPlayer from the components already built, so every field it uses must be
     * set first. It then binds a media session, adds the event logger and applies the start-up
     * settings. When playOnCreate is true, playback starts as soon as the first load has prepared.
     */
    private void initializePlayer(Context context,
                                  boolean playOnCreate,
                                  long seekForwardIncrementMs,
                                  long seekBackIncrementMs,
                                  float initialVolume) {

        player = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setSeekForwardIncrementMs(seekForwardIncrementMs)
                .setSeekBackIncrementMs(seekBackIncrementMs)
                .setClock(clock)
                .build();

        if (surfaceView != null) {
            player.setVideoSurfaceView(surfaceView);
        }

        mediaSession = new MediaSessionCompat(context, context.getPackageName());
        mediaSessionConnector = new MediaSessionConnector(mediaSession);

        mediaSessionConnector.setPlayer(player);
        mediaSession.setActive(true);

        player.addAnalyticsListener(exoEventLogger);
        // Passing true lets ExoPlayer request and manage audio focus on its own.
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        player.setPlayWhenReady(playOnCreate);
        player.setVolume(initialVolume);
    }

    /**
     * Detaches the previous plugin first so listeners from the last source are not left
     * registered. The new plugin gets the current output, plugins and beacon manager, and
     * onPreparing runs before any player listener is added. playbackStatsProvider is re-added here
     * because detachOutputPlugin removes it.
     */
    private void attachOutputPlugin(Source source) {
        detachOutputPlugin();
        outputPlugin = new DorisPlayerOutputPlugin(this, source, output, plugins, beaconManager);
        outputPlugin.onPreparing();
        playbackStatsProvider.onPrepareMedia(source.getUrl());
        player.addListener(outputPlugin);
        player.addAnalyticsListener(outputPlugin);
        player.addAnalyticsListener(playbackStatsProvider);
    }

    /**
     * Calls onRelease before unhooking the plugin from both listener lists. It also removes
     * playbackStatsProvider, whose registration follows the output plugin's. The field itself
     * keeps the old plugin.
     */
    private void detachOutputPlugin() {
        if (outputPlugin != null) {
            outputPlugin.onRelease();
            player.removeListener(outputPlugin);
            player.removeAnalyticsListener(outputPlugin);
            player.removeAnalyticsListener(playbackStatsProvider);
        }
    }

    private RenderersFactory buildRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context);
    }

    /**
     * Starts from the caller's parameters, or defaults for the context when they are null. When
     * data saver calls for capping, it layers a 1,500,000 bps video bitrate limit on top of those
     * parameters.
     */
    private ExoDorisTrackSelector buildTrackSelector(Context context,
                                                     DefaultTrackSelector.Parameters trackParams) {

        ExoDorisTrackSelector trackSelector = new ExoDorisTrackSelector(context, buildExoTrackSelectionFactory(), trackPolicyHandler);
        trackSelector.setParameters(trackParams == null ? buildTrackSelectorParameters(context) : trackParams);

        if (DataSaverUtils.shouldCapBandwidth(context, playbackQuality)) {
            DefaultTrackSelector.Parameters.Builder trackSelectionParameters = trackSelector.buildUponParameters();

            // Caps the video bitrate in data-saver mode
            trackSelectionParameters.setMaxVideoBitrate(1500000);
            trackSelector.setParameters(trackSelectionParameters);
        }

        return trackSelector;
    }

    /**
     * Adaptive selection whose quality switching and bandwidth fraction all come from Constants.
     */
    private ExoTrackSelection.Factory buildExoTrackSelectionFactory() {
        return new AdaptiveTrackSelection.Factory(
                Constants.MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                Constants.MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                Constants.MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS,
                Constants.BANDWIDTH_FRACTION
         );
    }

    private DefaultTrackSelector.Parameters buildTrackSelectorParameters(Context context) {
        return new DefaultTrackSelector.Parameters.Builder(context).build();
    }

    /**
     * The minimum and maximum buffer are both loadBufferMs, so with 30,000 the loader fills to 30
     * s and stops there. The builder requires the minimum to be at least each of the two
     * playback-start thresholds from Constants, so a smaller loadBufferMs fails here.
     */
    private DefaultLoadControl buildLoadControl() {
        DefaultLoadControl.Builder loadControl = new DefaultLoadControl.Builder();
        return loadControl.setBufferDurationsMs(loadBufferMs, loadBufferMs, Constants.LOAD_CONTROL_START_BUFFER_MS,
                Constants.LOAD_CONTROL_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build();
    }

    private DefaultBandwidthMeter buildBandWidthMeter(Context context) {
        return new DefaultBandwidthMeter.Builder(context).build();
    }

    /**
     * Detaches only the DorisEventLogger listener; load still calls its onLoadSource. Returns this
     * for chaining.
     */
    @NonNull
    public ExoDoris stopEventLogger() {
        player.removeAnalyticsListener(exoEventLogger);
        return this;
    }

    public DorisAdHandler getAdHandler() {
        return adHandler;
    }
    
    /** The plugins told of the next source loaded (a player made before its plugins, as the audio service's). */
    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    /**
     * An own plugin wins over a reused one. The result is null when neither is set.
     */
    public MuxPlugin getMuxPlugin() {
        return muxPlugin == null ? reuseMuxPlugin : muxPlugin;
    }

    /**
     * Stores the shared plugin. releaseMuxPlugin only releases muxPlugin, so this one is never
     * released by this class.
     */
    public void setReuseMaxPlugin(MuxPlugin muxPlugin) {
        reuseMuxPlugin = muxPlugin;
    }

    public ExoDorisForwardPlayer createForwardPlayer() {
        return new ExoDorisForwardPlayer(this);
    }

    @Override
    public ExoPlayer getExoPlayer() {
        return player;
    }

    @Override
    public ExoDorisTrackSelector getTrackSelector() {
        return trackSelector;
    }

    @Override
    public void load(@NonNull Source source) {
        load(source, true);
    }

    /**
     * The steps run in dependency order, so move them with care. The output plugin must be
     * attached before the DRM provider takes it, the data source factory must exist before preview
     * and media source creation, and the resume seek is requested before the media source is set.
     */
    @Override
    public void load(@NonNull Source source, boolean resetPosition) {
        // The resume handler may substitute the source, and every later step works on the returned
        // one.
        source = resumeHandler.maybeBuildNewSource(source);
        exoEventLogger.onLoadSource(source);

        initialLimitedRangeAndResume(source);
        attachOutputPlugin(source);
        initializeMuxStats(source);
        initializeConvivaPlugin(source);

        initializeDataSourceFactory(source);
        initializePreview(source);

        // resetPosition survives only when there is no resume position. So load(source, true) with
        // a 60,000 ms resume position passes false, and setMediaSource does not move back to the
        // default position after the resume seek.
        resetPosition = resetPosition && resumeHandler.hasNoResumePosition();
        resumeHandler.maybeSeekToResume();

        multiKeyTracksHandler.reset();

        DorisMediaSourceFactory mediaSourceFactory = buildMediaSourceFactory(source);
        // CMCD is configured only when a factory was supplied to the constructor.
        if(cmcdConfigurationFactory != null) {
            mediaSourceFactory.setCmcdConfigurationFactory(cmcdConfigurationFactory);
        }
        MediaSource mediaSource = mediaSourceFactory.createMediaSource(source.getMediaItem());

        player.setMediaSource(mediaSource, resetPosition);
        player.prepare();
    }

    /**
     * Re-prepares the media source already set, for example after stop, without rebuilding any
     * per-source state.
     */
    public void prepare() {
        player.prepare();
    }

    /**
     * The state is reported through TimelineConverter, not taken raw from ExoPlayer.
     */
    @Override
    public int getPlaybackState() {
        return timelineConverter.scalePlaybackState(player.getPlaybackState());
    }

    /**
     * Position getters map raw timeline milliseconds to seekbar milliseconds through
     * TimelineConverter, while duration getters use its separate duration scaling.
     */
    @Override
    public long getCurrentPosition() {
        return timelineConverter.scaleTimelineToSeekbarMs(player.getCurrentPosition());
    }

    @Override
    public long getBufferedPosition() {
        return  timelineConverter.scaleTimelineToSeekbarMs(player.getBufferedPosition());
    }

    @Override
    public long getDuration() {
        return  timelineConverter.scaleDurationToSeekbarMs(player.getDuration());
    }

    @Override
    public long getContentPosition() {
        return  timelineConverter.scaleTimelineToSeekbarMs(getContentPositionInTimeline());
    }

    @Override
    public long getContentBufferedPosition() {
        return  timelineConverter.scaleTimelineToSeekbarMs(player.getContentBufferedPosition());
    }

    @Override
    public long getContentDuration() {
        return  timelineConverter.scaleDurationToSeekbarMs(player.getContentDuration());
    }

    /**
     * C.TIME_UNSET passes through unchanged. Otherwise the timeline offset of seekbar zero is
     * added, so a window start of 1,000,000 with seekbar 0 at timeline 30,000 gives 1,030,000.
     */
    @Override
    public long getWindowStartTime() {
        long windowStartTimeInTimeline = getWindowStartTimeInTimeline();
        return windowStartTimeInTimeline == C.TIME_UNSET
                ? windowStartTimeInTimeline
                : windowStartTimeInTimeline + timelineConverter.scaleSeekbarToTimelineMs(0);
    }

    /**
     * The InTimeline accessors return raw player values without any seekbar scaling.
     */
    public long getContentPositionInTimeline() {
        return player.getContentPosition();
    }

    public long getDurationInTimeline(boolean includeAds) {
        return player.getDuration();
    }

    /**
     * Returns the window start in milliseconds for the current media item, or C.TIME_UNSET when
     * the timeline is empty. The value is read from the shared window field.
     */
    public long getWindowStartTimeInTimeline() {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return C.TIME_UNSET;
        }
        Timeline.Window window = timeline.getWindow(player.getCurrentMediaItemIndex(), this.window);
        return window.windowStartTimeMs;
    }

    /**
     * True when ExoPlayer itself is in an ad or when the ad handler reports one.
     */
    @Override
    public boolean isPlayingAd() {
        return player.isPlayingAd() || adHandler.isPlayingAd();
    }

    /**
     * An explicit resume position wins. Otherwise the start of a limited range is used, or
     * POSITION_UNSET.
     */
    protected final long getResumePosition(Source source) {
        return source.hasResumePosition() ? source.getResumePosition()
                                          : getLimitedStartPosition(source);
    }

    /**
     * Uses the range start only for live-as-VOD or seek-to-start ranges, so a range starting at
     * 600,000 with seek-to-start yields 600,000. A null range or any other range gives
     * POSITION_UNSET.
     */
    private long getLimitedStartPosition(@NonNull Source source) {
        LimitedSeekRange limitedSeekRange = source.getLimitedSeekRange();
        if (limitedSeekRange == null) {
            return C.POSITION_UNSET;
        }
        return LimitedSeekRange.isUseLiveAsVod(limitedSeekRange) || limitedSeekRange.isSeekToStart()
                ? limitedSeekRange.getStartTimeMs()
                : C.POSITION_UNSET;
    }

    private void initialLimitedRangeAndResume(@NonNull Source source) {
        timelineConverter.setLimitedSeekRange(source.getLimitedSeekRange());
        resumeHandler.setResumePosition(getResumePosition(source));
    }

    /**
     * The constructor's surface view takes priority over the one in the Mux properties. A source
     * without Mux properties releases the own Mux plugin, so the previous session does not
     * continue into it.
     */
    protected void initializeMuxStats(@NonNull Source source) {
        Source.MuxProperties properties = source.getMuxProperties();
        if(properties != null) {
            MuxData data = properties.getMuxData();
            View videoSurfaceView = surfaceView == null ? properties.getVideoSurfaceView() : surfaceView;
            setupMuxStats(data, videoSurfaceView, properties.getCorrelationId(), properties.getPlaybackQuality(), source.getUrl());
        } else {
            releaseMuxPlugin();
        }
    }

    /**
     * The first call creates the plugin and registers it with the error and ad handlers. Later
     * calls keep that plugin and its registrations and only switch the video, so correlationId and
     * playbackQuality matter only on creation. The surface is updated every time.
     */
    private void setupMuxStats(MuxData data, View videoSurfaceView,
                               final String correlationId, final PlaybackQuality playbackQuality, String sourceUrl) {
        if (muxPlugin == null) {
            muxPlugin = new MuxPlugin(context, player, data, correlationId, playbackQuality, sourceUrl);
            errorHandler.addAnalyticsPlugin(muxPlugin);
            adHandler.addAnalyticsPlugin(muxPlugin);
        } else {
            muxPlugin.videoChange(data, sourceUrl);
        }
        muxPlugin.setVideoSurfaceView(videoSurfaceView);
    }

    /**
     * Unlike Mux, Conviva is always released and rebuilt on each load, and it is left null when
     * the source has no Conviva properties.
     */
    protected void initializeConvivaPlugin(@NonNull Source source) {
        releaseConvivaPlugin();

        Source.ConvivaProperties properties = source.getConvivaProperties();
        if (properties != null) {
            convivaPlugin = new ConvivaPlugin(context, player, properties.getConvivaData());

            errorHandler.addAnalyticsPlugin(convivaPlugin);
            adHandler.addAnalyticsPlugin(convivaPlugin);
        }
    }

    /**
     * Offline sources read through the download manager's factory. Online ones use OkHttp with the
     * helper's SSL socket factory and a cookie jar. Both paths report to the bandwidth meter,
     * which therefore estimates from these transfers.
     */
    private void initializeDataSourceFactory(Source source) {

        if (source.shouldPlayOffline()) {
            dataSourceFactory = DlmWrapper.getInstance(context).buildDataSourceFactory(bandwidthMeter);
        } else {
            Pair<SSLSocketFactory, X509TrustManager> sslSocketFactoryX509TrustManagerPair = DorisOkhttpHelper.createSSLSocketFactory();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactoryX509TrustManagerPair.first, sslSocketFactoryX509TrustManagerPair.second)
                .cookieJar(new DorisOkhttpHelper.JavaNetCookieJar());

            if(interceptor != null) {
                // Added as a network interceptor, so it sees each request as it goes over the
                // wire, including redirects.
                clientBuilder.addNetworkInterceptor(interceptor);
            }

            if(httpTimeoutMs > 0) {
                clientBuilder.connectTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS);
            }

            OkHttpClient okHttpClient = clientBuilder.build();

            dataSourceFactory = new OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent(userAgent)
                .setTransferListener(bandwidthMeter);
        }

        @Source.ContentType
        int contentType = source.getContentType();

        // The error handler is told the content type of each newly loaded source.
        errorHandler.setContentType(contentType);
    }

    /**
     * Closes the previous provider first. VTT tracks win when a source has both kinds; with
     * neither, previewProvider stays null and requestPreviewImage returns null.
     */
    private void initializePreview(Source source) {
        releasePreview();

        if (!source.getPreviewVttTrackUris().isEmpty()) {
            VttThumbnailExtractor thumbnailExtractor = new VttThumbnailExtractor(dataSourceFactory);
            thumbnailExtractor.start(source.getPreviewVttTrackUris());
            previewProvider = thumbnailExtractor;
        } else if (source.getPreviewBIFUri() != null) {
            previewProvider = new BIFReader(source.getPreviewBIFUri().toString());
        }
    }

    /**
     * Needs outputPlugin and dataSourceFactory from the current load. The DRM provider is given
     * the player's application looper.
     */
    @NonNull
    protected DorisMediaSourceFactory buildMediaSourceFactory(@NonNull Source source) {
        return new DorisMediaSourceFactory(context, dataSourceFactory)
                .setOfflineLicense(source.getOfflineLicense())
                .setMediaDrmProvider(new DrmKeyStatusMediaDrmProvider(outputPlugin, player.getApplicationLooper()));
    }

    /**
     * Only the output field swaps null for the dummy. The ad handler, the SCTE-35 handler and the
     * output plugin receive the argument exactly as given.
     */
    @Override
    public void setDorisListener(DorisPlayerOutput output) {
        this.output = output == null ? DUMMY_PLAYER_OUTPUT : output;
        adHandler.setDorisPlayerOutput(output);
        manifestScte35Handler.setDorisPlayerOutput(output);
        if (outputPlugin != null) {
            outputPlugin.setDorisPlayerOutput(output);
        }
    }

    @Override
    public void addListener(Player.Listener listener) {
        player.addListener(listener);
    }

    @Override
    public void removeListener(Player.Listener listener) {
        player.removeListener(listener);
    }

    @Override
    public void addAnalyticsListener(AnalyticsListener listener) {
        player.addAnalyticsListener(listener);
    }

    @Override
    public void removeAnalyticsListener(AnalyticsListener listener) {
        player.removeAnalyticsListener(listener);
    }

    /**
     * Routed through multiKeyTracksHandler rather than set on the player directly.
     */
    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters trackSelectionParameters) {
        multiKeyTracksHandler.setTrackSelectionParameters(trackSelectionParameters);
    }

    @Override
    public Format getVideoFormat() {
        return player.getVideoFormat();
    }

    /**
     * Only forwards the view to the Mux plugin, own or reused. The ExoPlayer surface is untouched,
     * and without a Mux plugin this does nothing.
     */
    @Override
    public void setVideoSurfaceView(View videoSurfaceView) {
        MuxPlugin muxPlugin = getMuxPlugin();

        if (muxPlugin != null) {
            muxPlugin.setVideoSurfaceView(videoSurfaceView);
        }
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        MuxPlugin muxPlugin = getMuxPlugin();

        if (muxPlugin != null) {
            muxPlugin.setDeviceOrientation(orientation);
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * Toggles the session created in initializePlayer; the null checks cover a session that was
     * never created.
     */
    @Override
    public void activateMediaSession() {
        if (mediaSession != null) {
            mediaSession.setActive(true);
        }
    }

    @Override
    public void deactivateMediaSession() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }
    }

    /**
     * Resets the converter and the listener first, then releases the analytics plugins while the
     * player still exists, and releases the player last. The reused Mux plugin is left alone.
     */
    @Override
    public void release() {
        timelineConverter.reset();
        setDorisListener(null);
        releaseMuxPlugin();
        releaseConvivaPlugin();
        releasePlayer();
    }

    /**
     * The output plugin is detached and the preview closed before the player is released, and the
     * media session is released after it.
     */
    private void releasePlayer() {
        detachOutputPlugin();
        releasePreview();
        if (player != null) {
            player.release();
        }

        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    /**
     * Nulling the field lets the next initializeConvivaPlugin start fresh, and keeps a second
     * release from touching the old plugin.
     */
    protected void releaseConvivaPlugin() {
        if (convivaPlugin != null) {
            convivaPlugin.release();
            errorHandler.releaseAnalyticsPlugin(convivaPlugin);
            adHandler.releaseAnalyticsPlugin(convivaPlugin);
            convivaPlugin = null;
        }
    }

    /**
     * Unregisters the plugin from both handlers before releasing it. Nulling the field makes
     * getMuxPlugin fall back to reuseMuxPlugin.
     */
    protected void releaseMuxPlugin() {
        if (muxPlugin != null) {
            errorHandler.releaseAnalyticsPlugin(muxPlugin);
            adHandler.releaseAnalyticsPlugin(muxPlugin);
            muxPlugin.release();
            muxPlugin = null;
        }
    }

    private void releasePreview() {
        if (previewProvider != null) {
            previewProvider.close();
            previewProvider = null;
        }
    }

    @Override
    public void play() {
        player.play();
    }

    @Override
    public void pause() {
        player.pause();
    }

    /**
     * C.TIME_UNSET goes straight to ExoPlayer. Any other value must lie within 0 and getDuration()
     * in seekbar milliseconds and is converted to timeline milliseconds; anything outside is
     * dropped, so seekTo(4,000,000) on a 3,600,000 ms item does nothing.
     */
    @Override
    public void seekTo(long positionMs) {
        if (positionMs == C.TIME_UNSET) {
            getExoPlayer().seekTo(positionMs);
        } else if (positionMs >= 0 && positionMs <= getDuration()) {
            positionMs = timelineConverter.scaleSeekbarToTimelineMs(positionMs);
            player.seekTo(positionMs);
        }
    }

    @Override
    public final void seekForward() {
        seekBy(player.getSeekForwardIncrement());
    }

    @Override
    public final void seekBack() {
        seekBy(-player.getSeekBackIncrement());
    }

    /**
     * After jumping to the default position, it also starts playback.
     */
    @Override
    public final void seekToDefaultPosition() {
        player.seekToDefaultPosition();
        player.play();
    }

    /**
     * Clamps the target to between 0 and the duration. From 5,000 a back step of 10,000 lands on
     * 0, and from 3,590,000 a forward step of 15,000 on a 3,600,000 item lands on 3,600,000.
     */
    @Override
    public final void seekBy(long offset) {
        long currentPosition = getCurrentPosition();
        long newPosition = Math.min(currentPosition + offset, getDuration());
        seekTo(Math.max(0, newPosition));
    }

    /**
     * For live-as-VOD the position arrives in seekbar milliseconds, so it clears the ended flag
     * and converts to timeline milliseconds. Other positions are stored as given, and the handler
     * then tries the seek.
     */
    @Override
    public final void setResumePosition(long resumePosition) {
        if(timelineConverter.isUseLiveAsVod()) {
            timelineConverter.setPlaybackEnded(false);
            resumePosition = timelineConverter.scaleSeekbarToTimelineMs(resumePosition);
        }
        resumeHandler.setResumePosition(resumePosition);
        resumeHandler.maybeSeekToResume();
    }

    /**
     * Returns ResumePositionHandler.RESUME_BY_INTERNAL for every input.
     */
    public long scaleResumePositionToTimelineMs(long resumePosition) {
        return ResumePositionHandler.RESUME_BY_INTERNAL;
    }


    /**
     * VIDEO_TYPE_CHANGED fires only when the converter reports that the range changed; a null
     * range just clears it. Otherwise the range is refreshed with the current timeline, and if the
     * raw position falls outside it, playback moves to seekbar 0 for live-as-VOD or seek-to-start
     * ranges, or to the default position otherwise.
     */
    @Override
    public void limitSeekRange(LimitedSeekRange limitedSeekRange) {
        if (timelineConverter.setLimitedSeekRange(limitedSeekRange) && output != null) {
            output.onPlayerEvent(DorisPlayerEvent.of(DorisPlayerEvent.Event.VIDEO_TYPE_CHANGED));
        }

        if (limitedSeekRange == null) return;

        long currentPosition = player.getCurrentPosition();
        limitedSeekRange.onTimelineChanged(player.getCurrentTimeline());
        if (LimitedSeekRange.scaleTimelineToSeekbarMs(currentPosition, limitedSeekRange).isInvalid()) {
            if (LimitedSeekRange.isUseLiveAsVod(limitedSeekRange) || limitedSeekRange.isSeekToStart()) {
                seekTo(0);
            } else {
                player.seekToDefaultPosition();
            }
        }
    }

    @Nullable
    @Deprecated
    public LimitedSeekRange getLimitedSeekRange() {
        return timelineConverter.getLimitedSeekRange();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        player.setPlaybackSpeed(speed);
    }

    /**
     * Sets playback quality manually for a player, including data saver.
     */
    @Override
    public void setPlaybackQuality(PlaybackQuality playbackQuality) {
        this.playbackQuality = playbackQuality;
        DefaultTrackSelector.Parameters.Builder trackSelectionParameters = trackSelector.buildUponParameters();

        // Caps the video bitrate in data-saver mode
        if (DataSaverUtils.shouldCapBandwidth(context, playbackQuality)) {
            trackSelectionParameters.setMaxVideoBitrate(1500000);
        } else {
            trackSelectionParameters.setMaxVideoBitrate(Integer.MAX_VALUE);
        }

        trackSelector.setParameters(trackSelectionParameters);
    }

    /**
     * Sets stream session id to be added
     *
     * @param streamSessionId the id to be added.
     */
    @Override
    public void setStreamSessionId(String streamSessionId) {
        playbackStatsProvider.onStreamSessionId(streamSessionId);
    }

    @Override
    public void selectTrack(@Nullable Track track) {
        trackSelector.selectTrack(track, true);
    }

    /**
     * Reports UNKNOWN until tracks are mapped. A live item becomes LIVE_WITH_DVR above 120,000 ms
     * of content duration and LIVE otherwise, and a live-as-VOD range always reports VOD.
     */
    @Nullable
    @Override
    public VideoType getCurrentVideoType() {
        if (trackSelector.getCurrentMappedTrackInfo() == null) {
            return VideoType.UNKNOWN;
        }
        VideoType videoType = VideoType.VOD;
        if (player.isCurrentMediaItemLive()) {
            videoType = player.getContentDuration() > MIN_LENGTH_OF_DVR_MS ? VideoType.LIVE_WITH_DVR : VideoType.LIVE;
        }
        return timelineConverter.isUseLiveAsVod() ? VideoType.VOD : videoType;
    }

    /**
     * Converts the seekbar position to timeline milliseconds and adds the window start for live
     * items, or 0 otherwise. With a window start of 1,000,000 and a 20,000 ms position mapping
     * unchanged, the image for 1,020,000 is requested. An empty live timeline returns null.
     */
    @Override
    public Bitmap requestPreviewImage(long positionMs) {
        if (previewProvider == null) { return null; }
        long windowStartTimeMs = 0;
        if(player.isCurrentMediaItemLive()){
            Timeline timeline = player.getCurrentTimeline();
            if(timeline.isEmpty()){
                return null;
            }
            Timeline.Window window = timeline.getWindow(player.getCurrentMediaItemIndex(), this.window);
            windowStartTimeMs = window.windowStartTimeMs;
        }
        positionMs = windowStartTimeMs + timelineConverter.scaleSeekbarToTimelineMs(positionMs);
        return previewProvider.getImage(positionMs);
    }

    /**
     * Returns whatever the provider currently holds, which may be null.
     */
    @Nullable
    @Override
    public PlaybackStats requestPlaybackStats() {
        return playbackStatsProvider.getPlaybackStats();
    }
}
