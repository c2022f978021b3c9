/*
 * Stand-in for the Velnodex ad server (outside this project, cannot be had). It serves on 127.0.0.1 what the
 * SDK fetches, built from what a test gives it: session init documents (a VMAP with VAST
 * adverts for VOD, an HLS master with the #EXT-X-VELNODEX-… tags for live and DVR live, or any body and status),
 * the analytics poll answering VMAP, the pause URL, ad tag URIs, and the playlist the SDK rebuilds as the playback
 * URL. Every request under /track/ is recorded as a tracking beacon.
 */
package com.velnodex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class LocalAdServer implements Closeable {

    /** A linear advert: its media id (what live timed metadata carries as YMID) and duration. */
    public static final class Ad {
        final String mediaId;
        final long durationMs;
        String skipOffset;

        public Ad(String mediaId, long durationMs) {
            this.mediaId = mediaId;
            this.durationMs = durationMs;
        }

        public Ad skipOffset(String offset) {
            skipOffset = offset;
            return this;
        }
    }

    /** A linear ad break at a time offset; a placeholder break carries an ad tag URI instead of adverts. */
    public static final class Break {
        final String id;
        final long offsetMs;
        final String position;
        final List<Ad> ads;
        String adTagUri;
        long durationMs;

        public Break(String id, long offsetMs, String position, Ad... ads) {
            this.id = id;
            this.offsetMs = offsetMs;
            this.position = position;
            this.ads = Arrays.asList(ads);
            for (Ad ad : ads) {
                durationMs += ad.durationMs;
            }
        }

        public Break placeholder(String adTagUri, long durationMs) {
            this.adTagUri = adTagUri;
            this.durationMs = durationMs;
            return this;
        }
    }

    private static final class Route {
        final int status;
        final String contentType;
        final byte[] body;
        final String[] headers;
        final long delayMs;

        Route(int status, String contentType, byte[] body, String[] headers, long delayMs) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.headers = headers;
            this.delayMs = delayMs;
        }
    }

    public static final String VMAP = "application/xml";
    public static final String HLS = "application/vnd.apple.mpegurl";

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, Route> mRoutes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> mHits = new ConcurrentHashMap<>();
    private final Map<String, Map<String, List<String>>> mRequestHeaders = new ConcurrentHashMap<>();
    private final List<String> mBeacons = Collections.synchronizedList(new ArrayList<>());

    public LocalAdServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** @return the absolute URL of a path on this server */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public String hostAndPort() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Answer GET {@code path} with this status, content type, body and header name/value pairs. */
    public String serve(String path, int status, String contentType, String body, String... headers) {
        mRoutes.put(path, new Route(status, contentType, body.getBytes(StandardCharsets.UTF_8), headers, 0));
        return url(path);
    }

    /** Answer GET {@code path} only after {@code delayMs}, with an empty 200 response. */
    public String stall(String path, long delayMs) {
        mRoutes.put(path, new Route(200, "text/plain", new byte[0], new String[0], delayMs));
        return url(path);
    }

    /** @return number of requests received for the path (query excluded) */
    public int hits(String path) {
        AtomicInteger count = mHits.get(path);
        return count == null ? 0 : count.get();
    }

    /** @return headers of the last request for the path */
    public Map<String, List<String>> lastRequestHeaders(String path) {
        return mRequestHeaders.get(path);
    }

    /** @return the beacons received, in order, as the path after {@code /track/} plus any query */
    public List<String> beacons() {
        synchronized (mBeacons) {
            return new ArrayList<>(mBeacons);
        }
    }

    /** @return the URL of a beacon this server records */
    public String trackingUrl(String sessionId, String owner, String event) {
        return url("/track/" + sessionId + "/" + owner + "/" + event);
    }

    /**
     * Serve an HLS master playlist at {@code /live/<sid>/master.m3u8} naming the analytics URL
     * {@code /analytics/<sid>} and, for DVR live, the pause URL {@code /pause/<sid>}; also serves the playlist at
     * the playback URL the SDK rebuilds from the variant ({@code /live/<sid>.m3u8?yo.js=<sid>}) and the pause URL.
     *
     * @return the master playlist URL
     */
    public String serveHlsMaster(String sessionId, boolean withPause) {
        StringBuilder master = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
                .append("#EXT-X-VELNODEX-ANALYTICS-URL:\"").append(url("/analytics/" + sessionId)).append("\"\n");
        if (withPause) {
            master.append("#EXT-X-VELNODEX-PAUSE:\"").append(url("/pause/" + sessionId)).append("\"\n");
            serve("/pause/" + sessionId, 200, "text/plain", "");
        }
        master.append("#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.2\"\n")
                .append(url("/live/" + sessionId + "/v1.m3u8?yo.js=" + sessionId)).append('\n');
        String media = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n";
        serve("/live/" + sessionId + ".m3u8", 200, HLS, media);
        serve("/live/" + sessionId + "/v1.m3u8", 200, HLS, media);
        return serve("/live/" + sessionId + "/master.m3u8", 200, HLS, master.toString());
    }

    /** Answer the analytics poll of a live or DVR session with a VMAP, asking for the next poll in retryAfterS. */
    public void serveAnalytics(String sessionId, String vmap, int retryAfterS) {
        serve("/analytics/" + sessionId, 200, VMAP, vmap, "Retry-After", String.valueOf(retryAfterS));
    }

    /** A VOD VMAP: stream {@code /vod/<sid>/main.m3u8?yo.p.si=<sid>} of the given duration with these breaks. */
    public String vodVmap(String sessionId, long durationMs, Break... breaks) {
        String stream = "<velnodex:Stream urlDomain=\"" + hostAndPort() + "\" urlSuffix=\"/vod/" + sessionId
                + "/main.m3u8?yo.p.si=" + sessionId + "\" duration=\"" + time(durationMs) + "\"/>";
        return vmap(sessionId, stream, breaks);
    }

    /** A DVR live VMAP whose stream window runs from pdtStart to pdtEnd (device-local time, as the SDK reads it). */
    public String dvrVmap(String sessionId, Date pdtStart, Date pdtEnd, Break... breaks) {
        SimpleDateFormat pdt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        String stream = "<velnodex:Stream urlDomain=\"" + hostAndPort() + "\" urlSuffix=\"/live/" + sessionId
                + ".m3u8?yo.p.si=" + sessionId + "\" pdtstart=\"" + pdt.format(pdtStart) + "\" pdtend=\""
                + pdt.format(pdtEnd) + "\"/>";
        return vmap(sessionId, stream, breaks);
    }

    /** A live VMAP (analytics poll answer): breaks only. */
    public String liveVmap(String sessionId, Break... breaks) {
        return vmap(sessionId, null, breaks);
    }

    /** A VMAP document holding the stream element, if any, and the breaks with their VAST 4.2 adverts. */
    public String vmap(String sessionId, String streamElement, Break... breaks) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n");
        if (streamElement != null) {
            xml.append("<vmap:Extensions><vmap:Extension type=\"com.velnodex\">").append(streamElement)
                    .append("</vmap:Extension></vmap:Extensions>\n");
        }
        for (Break br : breaks) {
            xml.append("<vmap:AdBreak breakType=\"linear\" breakId=\"").append(br.id).append("\" timeOffset=\"")
                    .append(time(br.offsetMs)).append("\">\n");
            if (br.adTagUri != null) {
                xml.append("<vmap:AdTagURI templateType=\"vast4\">").append(br.adTagUri).append("</vmap:AdTagURI>\n");
            } else {
                xml.append("<vmap:AdSource id=\"").append(br.id).append("\"><vmap:VASTAdData><VAST version=\"4.2\">\n");
                int sequence = 1;
                for (Ad ad : br.ads) {
                    appendAd(xml, sessionId, ad, sequence++);
                }
                xml.append("</VAST></vmap:VASTAdData></vmap:AdSource>\n");
            }
            xml.append("<vmap:TrackingEvents>")
                    .append(vmapTracking("breakStart", trackingUrl(sessionId, br.id, "breakStart")))
                    .append(vmapTracking("breakEnd", trackingUrl(sessionId, br.id, "breakEnd")))
                    .append("</vmap:TrackingEvents>\n")
                    .append("<vmap:Extensions><vmap:Extension type=\"com.velnodex\"><velnodex:AdBreak duration=\"")
                    .append(time(br.durationMs)).append("\" position=\"").append(br.position)
                    .append("\"/></vmap:Extension></vmap:Extensions>\n</vmap:AdBreak>\n");
        }
        return xml.append("</vmap:VMAP>\n").toString();
    }

    private void appendAd(StringBuilder xml, String sessionId, Ad ad, int sequence) {
        String id = ad.mediaId;
        xml.append("<Ad id=\"ad").append(sequence).append("_YO_").append(id).append("\" sequence=\"").append(sequence)
                .append("\"><InLine>\n<AdSystem version=\"1.0\">LocalAdServer</AdSystem><AdTitle>").append(id)
                .append("</AdTitle>\n<Impression>").append(trackingUrl(sessionId, id, "impression"))
                .append("</Impression>\n<Creatives><Creative id=\"creative-").append(id)
                .append("\" sequence=\"1\"><UniversalAdId idRegistry=\"ad-id.org\">UAID-").append(id)
                .append("</UniversalAdId>\n<Linear").append(ad.skipOffset == null ? "" : " skipoffset=\"" + ad.skipOffset + "\"")
                .append("><Duration>").append(time(ad.durationMs)).append("</Duration>\n<TrackingEvents>");
        for (String event : new String[]{"loaded", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "pause", "resume", "mute", "unmute", "skip", "closeLinear"}) {
            xml.append(tracking(event, trackingUrl(sessionId, id, event)));
        }
        xml.append("</TrackingEvents>\n<VideoClicks><ClickThrough>").append(url("/click/" + id))
                .append("</ClickThrough><ClickTracking>").append(trackingUrl(sessionId, id, "click"))
                .append("</ClickTracking></VideoClicks>\n<MediaFiles><MediaFile delivery=\"streaming\" type=\"video/mp4\">")
                .append(url("/media/" + id + ".mp4")).append("</MediaFile></MediaFiles>\n</Linear></Creative></Creatives>\n")
                .append("</InLine></Ad>\n");
    }

    private static String tracking(String event, String url) {
        return "<Tracking event=\"" + event + "\">" + url + "</Tracking>";
    }

    private static String vmapTracking(String event, String url) {
        return "<vmap:Tracking event=\"" + event + "\">" + url + "</vmap:Tracking>";
    }

    /** @return the time as HH:MM:SS.mmm */
    public static String time(long ms) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream ignored = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            mHits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            mRequestHeaders.put(path, exchange.getRequestHeaders());
            if (path.startsWith("/track/")) {
                mBeacons.add(path.substring("/track/".length()) + (query == null ? "" : "?" + query));
            }
            Route route = mRoutes.get(path);
            if (route == null) {
                route = path.startsWith("/track/")
                        ? new Route(200, "text/plain", new byte[0], new String[0], 0)
                        : new Route(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), new String[0], 0);
            }
            if (route.delayMs > 0) {
                try {
                    Thread.sleep(route.delayMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", route.contentType);
            for (int i = 0; i + 1 < route.headers.length; i += 2) {
                exchange.getResponseHeaders().set(route.headers[i], route.headers[i + 1]);
            }
            exchange.sendResponseHeaders(route.status, route.body.length == 0 ? -1 : route.body.length);
            if (route.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(route.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        try {
            mExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
