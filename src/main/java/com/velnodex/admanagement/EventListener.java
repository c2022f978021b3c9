package com.velnodex.admanagement;

/**
 * Receives events raised by the SDK, for example the result of creating a {@link Session}.
 *
 * @param <T> type of the event payload
 */
public interface EventListener<T> {

    void handle(Event<T> event);
}
