package com.velnodex.admanagement;

/**
 * Events an integrator reports on an {@link Advert}.
 */
public interface AdvertEventHandler {

    /**
     * Report the viewability of the advert.
     *
     * @param event the viewability outcome
     */
    void onViewableEvent(ViewableEvent event);

    /**
     * Report an error with the advert; a positive code is passed as the {@code [ERRORCODE]} macro.
     *
     * @param code VAST error code
     */
    void onErrorEvent(int code);

    /**
     * Report the impression of a non-linear advert.
     */
    void onImpressionEvent();
}
