package com.alletec.doris.entity;

/**
 * Kind of the loaded content.
 */
public enum VideoType {
    VOD,
    LIVE,
    LIVE_WITH_DVR,
    UNKNOWN;

    /**
     * @return true for {@link #LIVE} and {@link #LIVE_WITH_DVR}
     */
    public boolean isLive() {
        return this == LIVE || this == LIVE_WITH_DVR;
    }
}
