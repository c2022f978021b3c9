/*
 * Carries what is needed to fetch and play one VOD item: the playback URL, license server, token
 * and subtitle map. A download id is added later through its setter.
 */
package com.telrorix.shield.downloads;

import java.util.Map;

final class MediaInformation {
    final String vodId;
    final String playbackUrl;
    final String licenseServer;
    final String croToken;
    final Map<String, String> subtitles;
    /**
     * The only mutable field, which stays null until setDownloadId is called because the
     * constructor never sets it.
     */
    private String downloadId;

    MediaInformation(String vodId, String playbackUrl, String licenseServer, String croToken, Map<String, String> subtitles) {
        this.vodId = vodId;
        this.playbackUrl = playbackUrl;
        this.licenseServer = licenseServer;
        this.croToken = croToken;
        this.subtitles = subtitles;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }
}
