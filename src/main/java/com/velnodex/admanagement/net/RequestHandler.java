package com.velnodex.admanagement.net;

/**
 * Inspects each request the {@link ProxyServer} receives before it is forwarded.
 */
public interface RequestHandler {

    void handleRequest(HttpRequest request);
}
