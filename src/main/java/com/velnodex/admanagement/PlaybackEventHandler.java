package com.velnodex.admanagement;

/**
 * Player activity reported to a {@link Session} by the integration.
 */
public interface PlaybackEventHandler {

    /**
     * Player state changes.
     */
    enum PlayerEvent {
        READY,
        START,
        STOP,
        PAUSE,
        RESUME,
        STALL,
        CONTINUE,
        ADVERT_REWIND,
        ADVERT_SKIP,
        SEEK
    }

    /**
     * Player view sizes.
     */
    enum ViewSize {
        EXPANDED,
        COLLAPSED
    }

    /**
     * @param event    the player event
     * @param playhead the playhead when the event occurred, in milliseconds
     */
    void onPlayerEvent(PlayerEvent event, long playhead);

    /**
     * @param playhead the current playhead, in milliseconds
     */
    void onPlayheadUpdate(long playhead);

    /**
     * @param metadata in-band timed metadata received by the player
     */
    void onTimedMetadata(TimedMetadata metadata);

    /**
     * @param size the new size of the player view
     */
    void onViewSizeChange(ViewSize size);

    /**
     * @param muted true when the player was muted
     */
    void onVolumeChange(boolean muted);
}
