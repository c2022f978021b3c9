package com.alletec.doris;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;

/**
 * Receives the {@link DorisPlayerEvent}s and {@link DorisAdEvent}s of a {@link DorisPlayer}.
 */
public interface DorisPlayerOutput {

    /**
     * Called on every player event.
     */
    default void onPlayerEvent(DorisPlayerEvent event) {
    }

    /**
     * Called on every ad event.
     */
    default void onAdEvent(DorisAdEvent event) {
    }
}
