/*
 * Holds the localized texts of the TV player UI as immutable fields, each set once by the
 * constructor and read back through a getter. The control view takes its icon, live, more videos
 * and tracks popup texts from here, and it keeps the layout's own text for any label that is null
 * or empty. No value is checked, defaulted or changed on the way in or out.
 */
package com.alletec.doris.ui.entity;

/**
 * Localized labels of the TV player UI, made by {@link LabelsBuilder}.
 */
public final class Labels {

    /**
     * All the fields are strings that may be null or empty, since the constructor passes every
     * argument through unchecked.
     */
    private final String epgLabel;
    private final String statsLabel;
    private final String playLabel;
    private final String pauseLabel;
    private final String liveLabel;
    private final String favoriteLabel;
    private final String watchlistLabel;
    private final String moreVideosLabel;
    private final String subtitlesLabel;
    private final String rewindLabel;
    private final String fastForwardLabel;
    private final String audioLanguagesLabel;
    private final String infoLabel;
    private final String annotationsLabel;
    private final String adsCountdownAdLabel;
    private final String adsCountdownOfLabel;
    private final String playingLiveLabel;
    private final String nowPlayingLabel;
    private final String audioAndSubtitlesLabel;
    private final String skipIntroLabel;
    private final String skipCreditsLabel;
    private final String adsCloseButtonLabel;

    /**
     * There are twenty-two positional String parameters in the same order as the fields. Because
     * every parameter has the same type, swapping two arguments still compiles and silently shows
     * the wrong text, so callers should keep to this order.
     */
    public Labels(String epgLabel,
                  String statsLabel,
                  String playLabel,
                  String pauseLabel,
                  String liveLabel,
                  String favoriteLabel,
                  String watchlistLabel,
                  String moreVideosLabel,
                  String subtitlesLabel,
                  String rewindLabel,
                  String fastForwardLabel,
                  String audioLanguagesLabel,
                  String infoLabel,
                  String annotationsLabel,
                  String adsCountdownAdLabel,
                  String adsCountdownOfLabel,
                  String playingLiveLabel,
                  String nowPlayingLabel,
                  String audioAndSubtitlesLabel,
                  String skipIntroLabel,
                  String skipCreditsLabel,
                  String adsCloseButtonLabel) {
        // Each parameter is assigned to the field of the same name. Because there is no
        // validation, null reaches the getters unchanged.
        this.epgLabel = epgLabel;
        this.statsLabel = statsLabel;
        this.playLabel = playLabel;
        this.pauseLabel = pauseLabel;
        this.liveLabel = liveLabel;
        this.favoriteLabel = favoriteLabel;
        this.watchlistLabel = watchlistLabel;
        this.moreVideosLabel = moreVideosLabel;
        this.subtitlesLabel = subtitlesLabel;
        this.rewindLabel = rewindLabel;
        this.fastForwardLabel = fastForwardLabel;
        this.audioLanguagesLabel = audioLanguagesLabel;
        this.infoLabel = infoLabel;
        this.annotationsLabel = annotationsLabel;
        this.adsCountdownAdLabel = adsCountdownAdLabel;
        this.adsCountdownOfLabel = adsCountdownOfLabel;
        this.playingLiveLabel = playingLiveLabel;
        this.nowPlayingLabel = nowPlayingLabel;
        this.audioAndSubtitlesLabel = audioAndSubtitlesLabel;
        this.skipIntroLabel = skipIntroLabel;
        this.skipCreditsLabel = skipCreditsLabel;
        this.adsCloseButtonLabel = adsCloseButtonLabel;
    }

    public String getEpgLabel() {
        return epgLabel;
    }

    public String getStatsLabel() {
        return statsLabel;
    }

    public String getPlayLabel() {
        return playLabel;
    }

    public String getPauseLabel() {
        return pauseLabel;
    }

    /**
     * The control view applies this label to its live text only when it is non-empty.
     */
    public String getLiveLabel() {
        return liveLabel;
    }

    public String getFavoriteLabel() {
        return favoriteLabel;
    }

    public String getWatchlistLabel() {
        return watchlistLabel;
    }

    /**
     * Used as the more videos button text when non-empty, otherwise the layout's text stays.
     */
    public String getMoreVideosLabel() {
        return moreVideosLabel;
    }

    /**
     * Used as the subtitle section heading of the tracks popup once that popup exists.
     */
    public String getSubtitlesLabel() {
        return subtitlesLabel;
    }

    public String getRewindLabel() {
        return rewindLabel;
    }

    public String getFastForwardLabel() {
        return fastForwardLabel;
    }

    /**
     * Used as the audio section heading of the tracks popup once that popup exists.
     */
    public String getAudioLanguagesLabel() {
        return audioLanguagesLabel;
    }

    public String getInfoLabel() {
        return infoLabel;
    }

    public String getAnnotationsLabel() {
        return annotationsLabel;
    }

    public String getAdsCountdownAdLabel() {
        return adsCountdownAdLabel;
    }

    public String getAdsCountdownOfLabel() {
        return adsCountdownOfLabel;
    }

    public String getPlayingLiveLabel() {
        return playingLiveLabel;
    }

    public String getNowPlayingLabel() {
        return nowPlayingLabel;
    }

    /**
     * This one, not the separate audio or subtitles label, becomes the tracks icon's label.
     */
    public String getAudioAndSubtitlesLabel() {
        return audioAndSubtitlesLabel;
    }

    public String getSkipIntroLabel() {
        return skipIntroLabel;
    }

    public String getSkipCreditsLabel() {
        return skipCreditsLabel;
    }

    public String getAdsCloseButtonLabel() {
        return adsCloseButtonLabel;
    }
}
