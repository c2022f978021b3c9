package com.velnodex.admanagement.net;

/**
 * Inspects each successful response the {@link ProxyServer} receives for a forwarded request. The proxy writes
 * back the response it returns, or the given one when it returns null.
 */
public interface ResponseHandler {

    /**
     * @return the response to write back, or null if it could not be processed
     */
    HttpResponse handleResponse(HttpRequest request, HttpResponse response);
}
