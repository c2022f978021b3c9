package com.velnodex.admanagement;

import com.velnodex.admanagement.net.ProxyResponseHandler;
import com.velnodex.admanagement.net.ProxyServer;
import com.velnodex.admanagement.util.YoLog;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionFactory {

    /**
     * Keyed by the properties token and used to reject duplicate tokens. The map is concurrent
     * because the static shutdown methods may run on other threads.
     */
    static final Map<UUID, SessionFactory> mFactories = new ConcurrentHashMap<>();   // The factories currently in existence

    private final String mPlayerUrl;   // The PROXY application stream url.
    private final ProxyServer mProxyServer;   // Local http server
    private final Session.PlaybackMode mMode;

    /**
     * Initialise the session factory and start listening on a local port.
     *
     * Create a new player Url, hand it back to the player to feed into a new player.
     *
     * This also does the following:
     * - Spin up the local server.
     * - create a new stream request url for playback, redirected from the localhost proxy.
     * - When the proxy intercepts the request a new SDK session is created to resolve the manifest payload.
     * - The callback receives either the SDK session or details of the SDK initialisation error.
     *
     * @param resource_url New stream request url for playback, redirected from the localhost proxy.
     * @param mode LIVE/DVRLIVE.
     * @param sp Initialising properties.
     * @param callback This callback will be fired with the created session.
     */
    public static String create(String resource_url, Session.PlaybackMode mode, Session.SessionProperties sp, final EventListener<Session> callback) {

        // Check the mode...
        if (!(mode == Session.PlaybackMode.LIVE ||mode == Session.PlaybackMode.DVRLIVE)) {

            callback.handle(new Event<>(dummySession(Session.SessionState.FAILED, Session.PROXY_ERROR, mode + " session cannot be created by SessionFactory")));

            return null;
        }

        try {
            // toURI adds a syntax check that the URL constructor alone does not make.
            new URL(resource_url).toURI();
        } catch (URISyntaxException | MalformedURLException e) {
            callback.handle(new Event<>(dummySession(Session.SessionState.FAILED, Session.MALFORMED_URL, "******* Malformed URL exception:" + e.getMessage())));

            return null;
        }

        final Session.SessionProperties properties = new Session.SessionProperties(sp);

        // A token already registered is rejected before any proxy server is started.
        if (mFactories.containsKey(properties.getToken())) {
            callback.handle(new Event<>(dummySession(Session.SessionState.FAILED, Session.PROXY_ERROR, "SessionProperties token must be unique")));

            return null;
        }

        // Set up the http server
        // IO handler for proxy server requests.
        final ProxyResponseHandler rh = new ProxyResponseHandler();
        final ProxyServer server = ProxyServer.create(null, rh, properties);

        // Failed to initialise the ProxyServer.
        if (server == null) {
            callback.handle(new Event<>(dummySession(Session.SessionState.FAILED, Session.PROXY_ERROR, "Cannot initialise ProxyServer")));

            return null;
        }

        final SessionFactory factory = new SessionFactory(resource_url, server, mode);

        // Tell the server to tell us what happened.
        // Called when the proxy has handled the request; creates the session from the playlist details.
        server.addListener(event -> {
            
            // Shut down the proxy server unless it is to be kept alive.
            if (!properties.getKeepProxyAlive()) {
                server.shutdown();
            }

            if (factory.mMode == Session.PlaybackMode.LIVE) {
                // The event payload carries the proxy's HTTP status, and rh holds the playlist
                // details it gathered.
                SessionLive.createFromProxy(callback, properties, rh.getPlaylistDetails(), event.getPayload().intValue(), resource_url);
            }
            else if (factory.mMode == Session.PlaybackMode.DVRLIVE) {
                SessionDVRLive.createFromProxy(callback, properties, rh.getPlaylistDetails(), event.getPayload().intValue(), resource_url);
            }
        });

        // The factory is registered only after every failure path has returned, so failed attempts
        // leave no entry.
        mFactories.put(properties.getToken(), factory);

        return factory.getPlayerUrl();
    }

    /**
     * Called internally when constructing the a dummy session that is returned to the handler when session creation failed.
     */
    private static Session dummySession(Session.SessionState state, int code, String msg) {

        YoLog.e(Constant.getLogTag(), msg);

        // The dummy is always a SessionLive built with null arguments, whatever mode was
        // requested.
        final Session dummy = new SessionLive(null, null);
        dummy.completeWithStatus(state, code);

        return dummy;
    }

    /**
     * Additional method to shutdown the server and purge the corresponding session factory when able.
     * *
     * * WARNING Do not shutdown a ProxyServer unless you are certain that the corresponding stream has reached its end point.
     * *
     * @param token The token identifying the factory to shutdown.
     */
    public static void shutdown(UUID token){

        // Removing first makes a repeated call for the same token a no-op.
        SessionFactory factory = mFactories.remove(token);
        if (factory != null) {
            YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Shutting down SessionFactory " + token);
            factory.mProxyServer.shutdown();
        }

        YoLog.trace("sessionFactoryShutdown");
    }

    /**
     * Shutdown all proxy servers.
     */
    public static void shutdown(){

        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Shutting down all (" + mFactories.size() + ") SessionFactories ");
        for (SessionFactory factory : mFactories.values()) {
            factory.mProxyServer.shutdown();
        }

        // Cleared only after every server has been told to shut down.
        mFactories.clear();

        YoLog.trace("sessionFactoryShutdown");
    }

    /**
     * Set up new factory.
     * @param url The url to play.
     * @param server The HTTP service.
     */
    private SessionFactory(String url, ProxyServer server, Session.PlaybackMode mode) {
        mPlayerUrl = url;
        mProxyServer = server;
        mMode = mode;

        YoLog.trace("sessionFactoryCreate");
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "SessionFactory constructed (proxy is listening on port " + server.getPort() + ")");
    }

    /**
     * Return the player request url.
     * @return url The player request url, pointing at this factory's http service, not at the video stream.
     */
    private String getPlayerUrl() {
        // Returns an empty string when there is no server. create always passes a non-null one.
        String url = "";
        if (mProxyServer != null) {
            url = "http://localhost:" + mProxyServer.getPort() + "/" + mPlayerUrl;
        }
        return url;
    }
}
