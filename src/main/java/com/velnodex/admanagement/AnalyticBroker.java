package com.velnodex.admanagement;

/**
 * What the parsed ad data needs from its {@link Session}: firing tracking reports, raising callbacks,
 * collecting parsing errors and normalising ad break start times.
 */
public interface AnalyticBroker {

    ParsingErrors getParsingErrorsList();

    void fireTrackingReport(TrackingReport report);

    void fireTrackingReport(TrackingReport report, Creative creative);

    void fireTrackingReport(TrackingReport report, IndustryIcon icon);

    void notifyTrackingEvent(String event, Creative creative);

    Session.SessionProperties getSessionProperties();

    long normaliseAdBreakStart(long start, String position);
}
