package com.velnodex.admanagement.internal;

/**
 * Receives each response of a {@link UrlPoller}.
 */
public interface PayloadConsumer {

    /**
     * @param body           the response body; empty when there was none
     * @param httpStatus     the HTTP status of the response
     * @param pollIntervalMs the current poll interval in milliseconds
     */
    void accept(byte[] body, int httpStatus, int pollIntervalMs);
}
