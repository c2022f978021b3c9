/*
 * A test observer that turns each AnalyticEventObserver callback into a short string in a
 * synchronized list. Tracking errors go to a second list, so tests can assert on the order of
 * callbacks fired from SDK threads. The static helpers poll a condition for up to 10 seconds and
 * adapt a CompletableFuture to the EventListener that session creation reports to.
 */
package com.velnodex.admanagement;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Records the analytic callbacks of a session as short strings; helpers to wait for SDK threads. */
class Recorder implements AnalyticEventObserver {

    /**
     * Synchronized because the callbacks arrive on SDK threads while the test thread reads.
     * Iterating the list still needs a lock on the list itself, which flow() takes.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<TrackingErrors.Error> trackingErrors = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onAdvertBreakStart(AdBreak adBreak, Session session) {
        // A null break is recorded as "breakStart:null" instead of throwing.
        events.add("breakStart:" + (adBreak == null ? null : adBreak.getIdentifier()));
    }

    @Override
    public void onAdvertBreakEnd(Session session) {
        events.add("breakEnd");
    }

    @Override
    public void onAdvertStart(Advert advert, Session session) {
        events.add("advertStart:" + advert.getMediaIdentifier());
    }

    @Override
    public void onAdvertEnd(Session session) {
        events.add("advertEnd");
    }

    @Override
    public void onAnalyticUpdate(Session session) {
        events.add("analyticUpdate");
    }

    @Override
    public void onEarlyReturn(AdBreak adBreak, Session session) {
        events.add("earlyReturn");
    }

    @Override
    public void onSessionError(SessionError error, Session session) {
        events.add("sessionError:" + error);
    }

    @Override
    public void onTrackingEvent(String event, Session session) {
        events.add("tracking:" + event);
    }

    @Override
    public void onTrackingError(TrackingErrors.Error error, Session session) {
        trackingErrors.add(error);
    }

    /** @return the recorded callbacks other than tracking events */
    List<String> flow() {
        List<String> flow = new ArrayList<>();
        // A list from Collections.synchronizedList must be locked by hand while iterating. Without
        // the lock, a concurrent add could throw ConcurrentModificationException.
        synchronized (events) {
            for (String event : events) {
                if (!event.startsWith("tracking:")) {
                    flow.add(event);
                }
            }
        }
        // Returns a new list, so callbacks that arrive later do not change what the caller holds.
        return flow;
    }

    boolean has(String event) {
        return events.contains(event);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 20 ms and fails with a message naming what was awaited once
        // 10 seconds have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static EventListener<Session> into(CompletableFuture<Session> future) {
        // Completes the future with the event's payload; any later event leaves the first value in
        // place.
        return event -> future.complete(event.getPayload());
    }

    static Session get(CompletableFuture<Session> future) throws Exception {
        // Fails the test with a TimeoutException if the session is not delivered within 10
        // seconds.
        return future.get(10, TimeUnit.SECONDS);
    }
}
