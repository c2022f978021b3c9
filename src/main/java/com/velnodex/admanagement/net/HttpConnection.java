package com.velnodex.admanagement.net;

import android.text.TextUtils;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.Event;
import com.velnodex.admanagement.EventListener;
import com.velnodex.admanagement.util.YoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * Synchronous HTTP GET: the listener is called on the calling thread before {@link #get} returns, with the
 * response or with an error response when no response could be had.
 */
public final class HttpConnection {

    /**
     * After this many hops the 3xx response itself goes to the listener.
     */
    private static final int MAX_REDIRECTS = 10;

    private HttpConnection() {
    }

    /**
     * @param url a URL string, or null
     * @return the URL, or null if the string is null or not a URL
     */
    public static URL getUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * GET the request's URL, following redirects, and hand the response to the listener.
     */
    public static void get(HttpRequest request, EventListener<HttpResponse> listener) {
        HttpResponse response;
        // SocketTimeoutException and MalformedURLException are IOExceptions, so they must be
        // caught before the general IOException.
        try {
            response = execute(request);
        } catch (SocketTimeoutException e) {
            response = errorResponse(Constant.ResponseErrorCode.ERR_TIMEOUT, e);
        } catch (MalformedURLException | IllegalArgumentException e) {
            response = errorResponse(Constant.ResponseErrorCode.ERR_MALFORMED_URL, e);
        } catch (IOException e) {
            response = errorResponse(Constant.ResponseErrorCode.ERR_CONNECTION_FAILED, e);
        }
        // Reached on success and after every caught failure, so each call gives the listener one
        // event.
        listener.handle(new Event<>(response));
    }

    private static HttpResponse execute(HttpRequest request) throws IOException {
        // A null URL is reported as a malformed URL.
        if (request.getUrl() == null) {
            throw new MalformedURLException("No URL");
        }
        URL url = new URL(request.getUrl());
        for (int redirects = 0; ; redirects++) {
            YoLog.d(YoLog.DEBUG_HTTP_REQUESTS, Constant.getLogTag(), "GET " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed here so the count stays bounded, and each hop gets the
            // timeouts, headers and user agent again. This also lets a redirect cross between http
            // and https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (!TextUtils.isEmpty(request.getUserAgent())) {
                connection.setRequestProperty("User-Agent", request.getUserAgent());
            }

            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx without a Location header is returned like any other response.
            if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                // Location may be relative; it is resolved against the URL just requested.
                url = new URL(url, location);
                connection.disconnect();
                continue;
            }

            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null when the server sent no body. An empty stream is used
            // instead.
            if (stream == null) {
                stream = new ByteArrayInputStream(new byte[0]);
            }
            YoLog.d(YoLog.DEBUG_HTTP_REQUESTS, Constant.getLogTag(), "Response " + status + " from " + url);
            // The URL recorded is the last one, after redirects.
            return new HttpResponse(connection.getHeaderFields(), stream, status,
                    connection.getResponseMessage(), url.toString());
        }
    }

    private static HttpResponse errorResponse(Constant.ResponseErrorCode error, Exception e) {
        YoLog.d(YoLog.DEBUG_HTTP_REQUESTS, Constant.getLogTag(), "Request failed (" + error + "): " + e);
        // Status 0 marks that no HTTP response was had. String.valueOf turns a null message into
        // "null".
        HttpResponse response = new HttpResponse(error, 0, String.valueOf(e.getMessage()));
        // an empty body, so that the response can be read and written like any other
        response.setContent(new byte[0]);
        return response;
    }
}
