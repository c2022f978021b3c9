/*
 * Lazily builds and shares one Media3 download stack: a database provider, an on-disk cache that
 * never evicts, and a DownloadManager that fills that cache over HTTP. Playback factories from
 * buildDataSourceFactory read from the same cache and fall back to the network, but never write to
 * it. The cache and the manager share the one database provider instance. Each lazy getter creates
 * its object on first use, so call order does not matter.
 */
package com.telrorix.shield.downloads.manager;

import android.content.Context;

import androidx.media3.common.util.Util;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.ExoDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;

import com.telrorix.shield.downloads.R;

import java.io.File;

public class DlmWrapper {
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    /**
     * Holds the single shared instance; the context passed on the first getInstance call is the
     * one kept, and later contexts are ignored.
     */
    private static DlmWrapper INSTANCE;

    private final Context context;
    private DatabaseProvider databaseProvider;
    private File downloadDirectory;
    private Cache downloadCache;
    private DownloadManager downloadManager;

    private String userAgent;

    public DlmWrapper(Context context) {
        // Keeps the application context so the wrapper, which can live as long as the process,
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.userAgent = Util.getUserAgent(this.context, context.getResources().getString(R.string.app_name));
    }

    public static DlmWrapper getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new DlmWrapper(context);
        return INSTANCE;
    }

    public DataSource.Factory buildDataSourceFactory(TransferListener listener) {
        DataSource.Factory upstreamFactory =
                new DefaultDataSourceFactory(context, listener, buildHttpDataSourceFactory(listener));
        // Reads go to the download cache first, and misses go to the upstream factory, which
        // serves local URIs itself and uses HTTP for network URIs.
        return buildReadOnlyCacheDataSourceFactory(upstreamFactory, getDownloadCache());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener listener) {
        return new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(listener);
    }

    public DownloadManager getDownloadManager() {
        this.initDownloadManager();
        return downloadManager;
    }

    /**
     * Synchronized so that two threads cannot each create a DownloadManager over the same cache.
     */
    private synchronized void initDownloadManager() {
        if (this.downloadManager == null) {
            this.downloadManager = new DownloadManager(
                    context,
                    getDatabaseProvider(),
                    getDownloadCache(), buildHttpDataSourceFactory(null),
                    Runnable::run);
        }
    }

    private synchronized DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(context);
        }
        return databaseProvider;
    }

    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            // NoOpCacheEvictor means downloaded content stays until it is removed explicitly. The
            // cache lives at "<files dir>/downloads".
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }

    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            downloadDirectory = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable, so the app's
            // internal files directory is used instead.
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    private static CacheDataSource.Factory buildReadOnlyCacheDataSourceFactory(
            DataSource.Factory upstreamFactory, Cache cache) {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }
}
