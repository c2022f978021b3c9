package com.velnodex.admanagement.net;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.internal.DashManifestParser;
import com.velnodex.admanagement.internal.HlsManifestParser;
import com.velnodex.admanagement.internal.PlaylistPayload;
import com.velnodex.admanagement.util.YoLog;

import java.nio.charset.StandardCharsets;

/**
 * Reads the HLS or DASH master manifest passing through the {@link ProxyServer} of a
 * {@link com.velnodex.admanagement.SessionFactory}, keeping what the session is created from.
 */
public class ProxyResponseHandler implements ResponseHandler {

    /**
     * volatile, as handleResponse and getPlaylistDetails may run on different threads.
     */
    private volatile PlaylistPayload mPlaylistDetails;

    public ProxyResponseHandler() {
    }

    @Override
    public HttpResponse handleResponse(HttpRequest request, HttpResponse response) {
        byte[] content = response.getContent();
        String manifest = new String(content, StandardCharsets.UTF_8);
        PlaylistPayload payload;
        // Anything not recognised as HLS goes to the DASH parser, which gets the raw bytes.
        if (HlsManifestParser.isHlsManifest(manifest)) {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Processing proxied HLS master manifest: " + request.getUrl());
            payload = HlsManifestParser.parse(manifest);
        } else {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Processing proxied DASH manifest: " + request.getUrl());
            payload = DashManifestParser.parse(content);
        }
        // Stored even when null, so a failed parse replaces any earlier result.
        mPlaylistDetails = payload;
        // Per ResponseHandler, the proxy writes back the given response in both cases.
        return payload == null ? null : response;
    }

    /**
     * @return what was read from the last proxied manifest, or null if it could not be parsed
     */
    public PlaylistPayload getPlaylistDetails() {
        return mPlaylistDetails;
    }
}
