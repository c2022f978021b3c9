/*
 * Answers the session's policy questions from the playback mode, and for skipping also from the
 * advert under the playhead. In LIVE mode pause is refused, canSkip returns -1 and a seek stays at
 * the current playhead. Stop, volume, resize and click-through are allowed in every mode, and
 * didSkip and didSeek do nothing. setPlaybackMode replaces the mode, and every later call uses the
 * new value.
 */
package com.velnodex.admanagement;

import java.util.ArrayList;
import java.util.List;

/**
 * The policy a session uses unless a custom one is set: a live stream can be neither paused, skipped nor
 * seeked; otherwise an advert can be skipped once its skip offset has passed.
 */
public class DefaultPlaybackPolicyHandler implements PlaybackPolicyHandler {

    private Session.PlaybackMode mPlaybackMode;

    public DefaultPlaybackPolicyHandler(Session.PlaybackMode mode) {
        mPlaybackMode = mode;
    }

    @Override
    public void setPlaybackMode(Session.PlaybackMode mode) {
        mPlaybackMode = mode;
    }

    @Override
    public boolean canStop(long playhead, List<AdBreak> adBreaks) {
        return true;
    }

    @Override
    public boolean canPause(long playhead, List<AdBreak> adBreaks) {
        return mPlaybackMode != Session.PlaybackMode.LIVE;
    }

    @Override
    public int canSkip(long playhead, List<AdBreak> adBreaks, long duration) {
        if (mPlaybackMode == Session.PlaybackMode.LIVE) {
            return -1;
        }
        Advert advert = getAdvertAt(playhead, adBreaks);
        // With no advert at the playhead, or one without a linear creative, there is nothing to
        // skip.
        if (advert == null || advert.getLinearCreative() == null) {
            return -1;
        }
        long skipOffset = advert.getSkipOffset();
        // A negative skip offset is treated as never skippable.
        if (skipOffset < 0) {
            return -1;
        }
        // Rounds up to whole seconds so that a partial second counts as one: start 10000, offset
        // 5000 and playhead 12500 leave 2500 ms, and (2500 + 999) / 1000 gives 3; once the
        // playhead reaches 15000 or later the result is 0.
        long remaining = advert.getStart() + skipOffset - playhead;
        return remaining <= 0 ? 0 : (int) ((remaining + 999) / 1000);
    }

    @Override
    public long willSeekTo(long position, List<AdBreak> adBreaks, long playhead) {
        // Live playback ignores the requested position and stays at the playhead.
        return mPlaybackMode == Session.PlaybackMode.LIVE ? playhead : position;
    }

    @Override
    public boolean canChangeVolume(boolean muted, long playhead, List<AdBreak> adBreaks) {
        return true;
    }

    @Override
    public boolean canResize(boolean expand, long playhead, List<AdBreak> adBreaks) {
        return true;
    }

    @Override
    public boolean canResizeCreative(boolean expand, long playhead, List<AdBreak> adBreaks) {
        return true;
    }

    @Override
    public boolean canClickThrough(String url, long playhead, List<AdBreak> adBreaks) {
        return true;
    }

    @Override
    public void didSkip(long from, long to, List<AdBreak> adBreaks) {
    }

    @Override
    public void didSeek(long from, long to, List<AdBreak> adBreaks) {
    }

    private static Advert getAdvertAt(long playhead, List<AdBreak> adBreaks) {
        List<AdBreak> breaks;
        // Copies the list while holding its monitor, so the loop runs on a snapshot; the first
        // break in list order whose getAdvert returns non-null wins.
        synchronized (adBreaks) {
            breaks = new ArrayList<>(adBreaks);
        }
        for (AdBreak adBreak : breaks) {
            Advert advert = adBreak.getAdvert(playhead);
            if (advert != null) {
                return advert;
            }
        }
        return null;
    }
}
