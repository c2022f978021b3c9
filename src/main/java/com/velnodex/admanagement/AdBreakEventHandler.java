package com.velnodex.admanagement;

/**
 * Events an integrator reports on a non-linear {@link AdBreak}.
 */
public interface AdBreakEventHandler {

    void onNonLinearTrackingEvent(String eventName);
}
