/*
 * Wraps a Media3 DownloadHelper built for one manifest URI, using default renderers and the
 * supplied data source factory, and exposes its preparation and parsed DASH manifest.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.offline.DownloadHelper;

class DrmDashDownloadHelper {
    private final DownloadHelper downloadHelper;

    DrmDashDownloadHelper(final Context c, final Uri manifestUri, final DataSource.Factory dsFactory) {
        downloadHelper = DownloadHelper.forMediaItem(
                c,
                MediaItem.fromUri(manifestUri),
                new DefaultRenderersFactory(c),
                dsFactory);
    }

    /**
     * The callback is told when preparation finishes or fails, and the manifest should only be
     * read after that.
     */
    void prepare(DownloadHelper.Callback callback) {
        downloadHelper.prepare(callback);
    }

    public DashManifest getManifest() {
        // The cast assumes the URI points to a DASH manifest, and any other manifest type throws
        // ClassCastException.
        return (DashManifest) downloadHelper.getManifest();
    }
}
