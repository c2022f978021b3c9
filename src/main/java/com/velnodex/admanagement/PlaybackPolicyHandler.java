package com.velnodex.admanagement;

import java.util.List;

/**
 * Decides the {@link PlaybackPolicy} answers of a session. A custom handler may be set with
 * {@link Session#setPlaybackPolicyHandler(PlaybackPolicyHandler)}.
 */
public interface PlaybackPolicyHandler {

    void setPlaybackMode(Session.PlaybackMode mode);

    boolean canStop(long playhead, List<AdBreak> adBreaks);

    boolean canPause(long playhead, List<AdBreak> adBreaks);

    /**
     * @return seconds until the current advert may be skipped, 0 if now, -1 if never
     */
    int canSkip(long playhead, List<AdBreak> adBreaks, long duration);

    long willSeekTo(long position, List<AdBreak> adBreaks, long playhead);

    boolean canChangeVolume(boolean muted, long playhead, List<AdBreak> adBreaks);

    boolean canResize(boolean expand, long playhead, List<AdBreak> adBreaks);

    boolean canResizeCreative(boolean expand, long playhead, List<AdBreak> adBreaks);

    boolean canClickThrough(String url, long playhead, List<AdBreak> adBreaks);

    void didSkip(long from, long to, List<AdBreak> adBreaks);

    void didSeek(long from, long to, List<AdBreak> adBreaks);
}
