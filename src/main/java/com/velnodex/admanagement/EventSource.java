package com.velnodex.admanagement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of events: registered listeners are called synchronously, on the notifying thread,
 * whenever a payload is notified.
 *
 * @param <T> type of the event payload
 */
public class EventSource<T> {

    private final List<EventListener<T>> mListeners = new CopyOnWriteArrayList<>();

    public void addListener(EventListener<T> listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeListener(EventListener<T> listener) {
        mListeners.remove(listener);
    }

    /**
     * Deliver the payload to every registered listener.
     *
     * @param payload the payload of the event
     */
    protected void notify(T payload) {
        Event<T> event = new Event<>(payload);
        for (EventListener<T> listener : mListeners) {
            listener.handle(event);
        }
    }
}
