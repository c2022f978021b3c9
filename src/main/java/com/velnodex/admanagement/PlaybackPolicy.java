package com.velnodex.admanagement;

/**
 * What the user may do at the current playhead of a {@link Session}.
 */
public interface PlaybackPolicy {

    boolean canStop();

    boolean canPause();

    /**
     * @return seconds until the current advert may be skipped, 0 if now, -1 if never
     */
    int canSkip();

    /**
     * @param position the requested seek position
     * @return the position playback may seek to
     */
    long willSeekTo(long position);

    boolean canChangeVolume(boolean muted);

    boolean canResize(boolean expand);

    boolean canResizeCreative(boolean expand);

    boolean canClickThrough(String url);
}
