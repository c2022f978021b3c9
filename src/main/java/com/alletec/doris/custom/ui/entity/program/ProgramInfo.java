/*
 * Immutable description of the programme now playing, with a shared instance for when nothing is
 * known.
 */
package com.alletec.doris.custom.ui.entity.program;

/**
 * The programme now playing: title, start and end (epoch milliseconds, 0 when unknown) and channel logo.
 */
public class ProgramInfo {

    /**
     * Title and logo are null here, so readers of EMPTY must handle null from getTitle and
     * getChannelLogoUrl.
     */
    public static final ProgramInfo EMPTY = new ProgramInfo(null, 0, 0, null);

    private final String title;
    private final long startDate;
    private final long endDate;
    private final String channelLogoUrl;

    public ProgramInfo(String title, long startDate, long endDate, String channelLogoUrl) {
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.channelLogoUrl = channelLogoUrl;
    }

    public String getTitle() {
        return title;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getChannelLogoUrl() {
        return channelLogoUrl;
    }
}
