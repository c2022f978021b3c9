package com.velnodex.admanagement.net;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A HTTP GET request: URL, headers, User-Agent and timeout.
 */
public class HttpRequest {

    private static final Set<String> NOT_FORWARDED = new HashSet<>(Arrays.asList("host", "connection",
            "keep-alive", "proxy-connection", "proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade"));

    private final String mUrl;
    private final Map<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final String mUserAgent;
    private final int mTimeout;

    /**
     * @param url       the URL to GET
     * @param headers   request headers; copied
     * @param userAgent the User-Agent, or empty for the default
     * @param timeoutMs connect and read timeout in milliseconds
     */
    public HttpRequest(String url, Map<String, String> headers, String userAgent, int timeoutMs) {
        mUrl = url;
        if (headers != null) {
            mHeaders.putAll(headers);
        }
        mUserAgent = userAgent;
        mTimeout = timeoutMs;
    }

    public HttpRequest(String url, String userAgent, int timeoutMs) {
        this(url, null, userAgent, timeoutMs);
    }

    public HttpRequest(String url, int timeoutMs) {
        this(url, null, null, timeoutMs);
    }

    /**
     * Read a request sent to the {@link ProxyServer}: {@code GET /<absolute URL> HTTP/1.1} and its headers. The
     * request is for the absolute URL that follows the leading slash of the path.
     *
     * @param in                the request stream
     * @param customHeaders     headers added to those of the request
     * @param userAgent         User-Agent replacing that of the request, unless empty
     * @param requestTimeout    timeout of the forwarded request
     * @return the request to forward, or null when the request line holds no usable URL
     * @throws IOException if the request cannot be read
     */
    public static HttpRequest create(BufferedReader in, Map<String, String> customHeaders, String userAgent,
                                     int requestTimeout) throws IOException {
        String requestLine = in.readLine();
        if (requestLine == null) {
            return null;
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim();
                if (!NOT_FORWARDED.contains(name.toLowerCase(Locale.ROOT))) {
                    headers.put(name, line.substring(colon + 1).trim());
                }
            }
        }

        String[] parts = requestLine.trim().split("\\s+");
        if (parts.length < 2 || !parts[1].startsWith("/")) {
            return null;
        }
        String url = parts[1].substring(1);
        if (HttpConnection.getUrl(url) == null) {
            return null;
        }

        if (customHeaders != null) {
            headers.putAll(customHeaders);
        }
        String agent = TextUtils.isEmpty(userAgent) ? headers.get("User-Agent") : userAgent;
        headers.remove("User-Agent");
        return new HttpRequest(url, headers, agent, requestTimeout);
    }

    public String getUrl() {
        return mUrl;
    }

    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(mHeaders);
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public int getTimeout() {
        return mTimeout;
    }

    @Override
    public String toString() {
        return "GET " + mUrl + " headers:" + mHeaders + " userAgent:" + mUserAgent + " timeout:" + mTimeout;
    }
}
