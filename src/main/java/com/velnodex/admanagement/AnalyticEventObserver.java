package com.velnodex.admanagement;

/**
 * Callbacks from a {@link Session} on ad breaks, adverts, analytics and errors. Callbacks arrive on SDK threads.
 */
public interface AnalyticEventObserver {

    /**
     * Session-level errors.
     */
    enum SessionError {
        /**
         * The ad server reported that the session has timed out.
         */
        TIMEOUT,
        /**
         * Errors were found while parsing a document; see {@link Session#getParsingErrors()}.
         */
        PARSING_ERROR,
        /**
         * A placeholder ad break could not be resolved.
         */
        UNRESOLVED_BREAK
    }

    /**
     * @param adBreak the ad break starting; may be null when a break starts for unknown adverts
     * @param session the session
     */
    void onAdvertBreakStart(AdBreak adBreak, Session session);

    void onAdvertBreakEnd(Session session);

    void onAdvertStart(Advert advert, Session session);

    void onAdvertEnd(Session session);

    /**
     * New analytics were received for the session.
     */
    void onAnalyticUpdate(Session session);

    /**
     * The ad break was cut short.
     */
    void onEarlyReturn(AdBreak adBreak, Session session);

    void onSessionError(SessionError error, Session session);

    /**
     * @param event name of the tracking event, for example {@code start} or {@code firstQuartile}
     */
    void onTrackingEvent(String event, Session session);

    /**
     * A tracking beacon could not be delivered.
     */
    void onTrackingError(TrackingErrors.Error error, Session session);
}
