/*
 * Provides preview bitmaps from a thumbnail track, doing all loading on its own HandlerThread.
 * start tries the given URIs in order until one loads as a media playlist. onPlaylistLoaded then
 * either creates the VttThumbnailLoader on that thread's looper or refreshes the existing one, and
 * for playlists without an end tag it schedules the next reload. getImage may be called from any
 * thread and reads the volatile loader.
 */
package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Preview images from a WebVTT thumbnail track: an HLS media playlist of WebVTT segments, or a
 * single WebVTT file. Live playlists are reloaded every target duration.
 */
public class VttThumbnailExtractor implements PreviewProvider {

    private static final String TAG = "VttThumbnailExtractor";
    /** Duration given to a single WebVTT file, which covers the whole content. */
    private static final long SINGLE_VTT_DURATION_S = 24 * 60 * 60;

    private final DataSource.Factory dataSourceFactory;
    private final HandlerThread thread;
    private final Handler handler;
    @Nullable
    private volatile VttThumbnailLoader loader;
    private volatile boolean closed;

    public VttThumbnailExtractor(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        thread = new HandlerThread("VttThumbnailExtractor");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Starts loading the first of the thumbnail tracks that loads.
     */
    public void start(List<Uri> uris) {
        // Runs on the handler thread. The first URI that loads ends the loop, so later URIs are
        // only tried after a failure, and closed is checked before each attempt.
        handler.post(() -> {
            for (Uri uri : uris) {
                if (closed) {
                    return;
                }
                try {
                    onPlaylistLoaded(uri, loadPlaylist(uri));
                    return;
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Thumbnail track failed " + uri, e);
                }
            }
        });
    }

    private void onPlaylistLoaded(Uri uri, HlsMediaPlaylist playlist) {
        if (closed) {
            return;
        }
        VttThumbnailLoader currentLoader = loader;
        if (currentLoader == null) {
            loader = new VttThumbnailLoader(playlist, thread.getLooper(), dataSourceFactory,
                    new DefaultLoadErrorHandlingPolicy());
        } else {
            currentLoader.onPlaylistRefreshed(playlist);
        }
        // Reloads come every target duration: a 6 s target gives a reload 6000 ms later. If a
        // reload fails, the previous playlist is passed back in, so the loader is refreshed with
        // it and the schedule keeps running.
        if (!playlist.hasEndTag) {
            handler.postDelayed(() -> {
                try {
                    onPlaylistLoaded(uri, loadPlaylist(uri));
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Thumbnail track reload failed " + uri, e);
                    onPlaylistLoaded(uri, playlist);
                }
            }, Util.usToMs(playlist.targetDurationUs));
        }
    }

    private HlsMediaPlaylist loadPlaylist(Uri uri) throws IOException {
        byte[] data;
        DataSource dataSource = dataSourceFactory.createDataSource();
        try (InputStream inputStream = new DataSourceInputStream(dataSource, new DataSpec(uri))) {
            data = Util.toByteArray(inputStream);
        } finally {
            dataSource.close();
        }
        String text = new String(data, StandardCharsets.UTF_8).trim();
        // The synthetic playlist gives the file one segment of SINGLE_VTT_DURATION_S, 86400 s, and
        // an end tag, so a plain WebVTT file is loaded once and never reloaded.
        if (text.startsWith("WEBVTT") || text.startsWith("\uFEFFWEBVTT")) {
            // A plain WebVTT file is played as a playlist of one segment.
            text = "#EXTM3U\n#EXT-X-TARGETDURATION:" + SINGLE_VTT_DURATION_S + "\n#EXTINF:"
                    + SINGLE_VTT_DURATION_S + ",\n" + uri + "\n#EXT-X-ENDLIST\n";
        }
        HlsPlaylist playlist = new HlsPlaylistParser().parse(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // A multivariant playlist fails here, which makes start move on to the next URI.
        if (!(playlist instanceof HlsMediaPlaylist)) {
            throw new IOException("Not a thumbnail media playlist: " + uri);
        }
        return (HlsMediaPlaylist) playlist;
    }

    @Nullable
    @Override
    public Bitmap getImage(long positionMs) {
        VttThumbnailLoader currentLoader = loader;
        // Returns null until a playlist has loaded, and for an unset position.
        return currentLoader == null || positionMs == C.TIME_UNSET ? null : currentLoader.getImage(positionMs);
    }

    @Override
    public void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
        // Posted after pending reloads are removed, so the loader is released and the thread quits
        // on the handler thread after the task already running, if any.
        handler.post(() -> {
            VttThumbnailLoader currentLoader = loader;
            if (currentLoader != null) {
                currentLoader.release();
            }
            thread.quit();
        });
    }
}
