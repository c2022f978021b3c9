package com.velnodex.admanagement;

/**
 * Interactions an integrator reports on a creative.
 */
public interface CreativeEventHandler {

    /**
     * The user clicked through the creative.
     */
    void onClickThrough();

    /**
     * A named tracking event occurred for the creative.
     *
     * @param event the tracking event name
     */
    void onTrackingEvent(String event);

    /**
     * The creative was shown or hidden.
     *
     * @param visible true when it became visible
     */
    void setVisible(boolean visible);
}
