package com.velnodex.admanagement;

/**
 * An event delivered to an {@link EventListener}, carrying a single payload.
 *
 * @param <T> type of the payload
 */
public class Event<T> {

    private final T mPayload;

    public Event(T payload) {
        mPayload = payload;
    }

    /**
     * @return the payload carried by this event
     */
    public T getPayload() {
        return mPayload;
    }
}
