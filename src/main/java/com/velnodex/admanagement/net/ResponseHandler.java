package com.velnodex.admanagement.net;

/**
 * Inspects each successful response the {@link ProxyServer} receives for a forwarded request. Changes must be
 * made to the given response itself, which is what the proxy writes back.
 */
public interface ResponseHandler {

    /**
     * @return the response, or null if it could not be processed
     */
    HttpResponse handleResponse(HttpRequest request, HttpResponse response);
}
