package com.alletec.doris.ui.entity;

import androidx.media3.common.util.Assertions;

public final class LabelsBuilder {

    private String epgLabel;
    private String statsLabel;
    private String playLabel;
    private String pauseLabel;
    private String liveLabel;
    private String favoriteLabel;
    private String watchlistLabel;
    private String moreVideosLabel;
    private String subtitlesLabel;
    private String rewindLabel;
    private String fastForwardLabel;
    private String audioLanguagesLabel;
    private String infoLabel;
    private String annotationsLabel;
    private String adsCountdownAdLabel;
    private String adsCountdownOfLabel;
    private String adsCloseButtonLabel;
    private String playingLiveLabel;
    private String nowPlayingLabel;
    private String audioAndSubtitlesLabel;
    private String skipIntroLabel;
    private String skipCreditsLabel;

    private boolean buildCalled;

    /**
     * Creates a new {@code LabelsBuilder} instance, with initially empty values.
     */
    public LabelsBuilder() {
        epgLabel = "";
        statsLabel = "";
        playLabel = "";
        pauseLabel = "";
        liveLabel = "";
        favoriteLabel = "";
        watchlistLabel = "";
        moreVideosLabel = "";
        subtitlesLabel = "";
        rewindLabel = "";
        fastForwardLabel = "";
        audioLanguagesLabel = "";
        infoLabel = "";
        annotationsLabel = "";
        adsCountdownAdLabel = "";
        adsCountdownOfLabel = "";
        adsCloseButtonLabel = "";
        playingLiveLabel = "";
        nowPlayingLabel = "";
        audioAndSubtitlesLabel = "";
        skipIntroLabel = "";
        skipCreditsLabel = "";

        buildCalled = false;
    }

    /**
     * Sets the player epg button label.
     *
     * @param epgLabel the player epg button label.
     * @return the {@code LabelsBuilder} instance with the applied player epg button label.
     */
    public LabelsBuilder setEpgLabel(String epgLabel) {
        Assertions.checkState(!buildCalled);

        if (epgLabel != null) {
            this.epgLabel = epgLabel;
        }
        return this;
    }

    /**
     * Sets the player stats button label.
     *
     * @param statsLabel the player stats button label.
     * @return the {@code LabelsBuilder} instance with the applied player stats button label.
     */
    public LabelsBuilder setStatsLabel(String statsLabel) {
        Assertions.checkState(!buildCalled);

        if (statsLabel != null) {
            this.statsLabel = statsLabel;
        }
        return this;
    }

    /**
     * Sets the player play button label.
     *
     * @param playLabel the player play button label.
     * @return the {@code LabelsBuilder} instance with the applied player play button label.
     */
    public LabelsBuilder setPlayLabel(String playLabel) {
        Assertions.checkState(!buildCalled);

        if (playLabel != null) {
            this.playLabel = playLabel;
        }
        return this;
    }

    /**
     * Sets the player pause button label.
     *
     * @param pauseLabel the player pause button label.
     * @return the {@code LabelsBuilder} instance with the applied player pause button label.
     */
    public LabelsBuilder setPauseLabel(String pauseLabel) {
        Assertions.checkState(!buildCalled);

        if (pauseLabel != null) {
            this.pauseLabel = pauseLabel;
        }
        return this;
    }

    /**
     * Sets the player live button label.
     *
     * @param liveLabel the player live button label.
     * @return the {@code LabelsBuilder} instance with the applied player live button label.
     */
    public LabelsBuilder setLiveLabel(String liveLabel) {
        Assertions.checkState(!buildCalled);

        if (liveLabel != null) {
            this.liveLabel = liveLabel;
        }
        return this;
    }

    /**
     * Sets the player favorite button label.
     *
     * @param favoriteLabel the player favorite button label.
     * @return the {@code LabelsBuilder} instance with the applied player favorite button label.
     */
    public LabelsBuilder setFavoriteLabel(String favoriteLabel) {
        Assertions.checkState(!buildCalled);

        if (favoriteLabel != null) {
            this.favoriteLabel = favoriteLabel;
        }
        return this;
    }

    /**
     * Sets the player watchlist button label.
     *
     * @param watchlistLabel the player watchlist button label.
     * @return the {@code LabelsBuilder} instance with the applied player watchlist button label.
     */
    public LabelsBuilder setWatchlistLabel(String watchlistLabel) {
        Assertions.checkState(!buildCalled);

        if (watchlistLabel != null) {
            this.watchlistLabel = watchlistLabel;
        }
        return this;
    }

    /**
     * Sets the player more videos button label.
     *
     * @param moreVideosLabel the player more videos button label.
     * @return the {@code LabelsBuilder} instance with the applied player more videos button label.
     */
    public LabelsBuilder setMoreVideosLabel(String moreVideosLabel) {
        Assertions.checkState(!buildCalled);

        if (moreVideosLabel != null) {
            this.moreVideosLabel = moreVideosLabel;
        }
        return this;
    }

    /**
     * Sets the player subtitles button label.
     *
     * @param subtitlesLabel the player subtitles button label.
     * @return the {@code LabelsBuilder} instance with the applied player subtitles button label.
     */
    public LabelsBuilder setSubtitlesLabel(String subtitlesLabel) {
        Assertions.checkState(!buildCalled);

        if (subtitlesLabel != null) {
            this.subtitlesLabel = subtitlesLabel;
        }
        return this;
    }

    /**
     * Sets the player rewind button label.
     *
     * @param rewindLabel the player rewind button label.
     * @return the {@code LabelsBuilder} instance with the applied player rewind button label.
     */
    public LabelsBuilder setRewindLabel(String rewindLabel) {
        Assertions.checkState(!buildCalled);

        if (rewindLabel != null) {
            this.rewindLabel = rewindLabel;
        }
        return this;
    }

    /**
     * Sets the player fast forward button label.
     *
     * @param fastForwardLabel the player fast forward button label.
     * @return the {@code LabelsBuilder} instance with the applied player fast forward button label.
     */
    public LabelsBuilder setFastForwardLabel(String fastForwardLabel) {
        Assertions.checkState(!buildCalled);

        if (fastForwardLabel != null) {
            this.fastForwardLabel = fastForwardLabel;
        }
        return this;
    }

    /**
     * Sets the player audio languages button label.
     *
     * @param audioLanguagesLabel the player audio languages button label.
     * @return the {@code LabelsBuilder} instance with the applied player audio languages button label.
     */
    public LabelsBuilder setAudioLanguagesLabel(String audioLanguagesLabel) {
        Assertions.checkState(!buildCalled);

        if (audioLanguagesLabel != null) {
            this.audioLanguagesLabel = audioLanguagesLabel;
        }
        return this;
    }

    /**
     * Sets the player annotations button label.
     *
     * @param annotationsLabel the player annotations button label.
     * @return the {@code LabelsBuilder} instance with the applied player annotations button label.
     */
    public LabelsBuilder setAnnotationsLabel(String annotationsLabel) {
        Assertions.checkState(!buildCalled);

        if (annotationsLabel != null) {
            this.annotationsLabel = annotationsLabel;
        }
        return this;
    }

    /**
     * Sets the player info button label.
     *
     * @param infoLabel the player info button label.
     * @return the {@code LabelsBuilder} instance with the applied player info button label.
     */
    public LabelsBuilder setInfoLabel(String infoLabel) {
        Assertions.checkState(!buildCalled);

        if (infoLabel != null) {
            this.infoLabel = infoLabel;
        }
        return this;
    }

    /**
     * Sets the player ads countdown ad label.
     *
     * @param adsCountdownAdLabel the player ads countdown ad label.
     * @return the {@code LabelsBuilder} instance with the applied player ads countdown ad label.
     */
    public LabelsBuilder setAdsCountdownAdLabel(String adsCountdownAdLabel) {
        Assertions.checkState(!buildCalled);

        if (adsCountdownAdLabel != null) {
            this.adsCountdownAdLabel = adsCountdownAdLabel;
        }
        return this;
    }

    /**
     * Sets the player ads countdown of label.
     *
     * @param adsCountdownOfLabel the player ads countdown of label.
     * @return the {@code LabelsBuilder} instance with the applied player ads countdown of label.
     */
    public LabelsBuilder setAdsCountdownOfLabel(String adsCountdownOfLabel) {
        Assertions.checkState(!buildCalled);

        if (adsCountdownOfLabel != null) {
            this.adsCountdownOfLabel = adsCountdownOfLabel;
        }
        return this;
    }

    /**
     * Sets the player ads close button label.
     *
     * @param adsCloseButtonLabel the player ads close button label.
     * @return the {@code LabelsBuilder} instance with the applied player ads close button label.
     */
    public LabelsBuilder setAdsCloseButtonLabel(String adsCloseButtonLabel) {
        Assertions.checkState(!buildCalled);

        if (adsCloseButtonLabel != null) {
            this.adsCloseButtonLabel = adsCloseButtonLabel;
        }
        return this;
    }

    /**
     * Sets the player playing live label.
     *
     * @param playingLiveLabel the player playing live label.
     * @return the {@code LabelsBuilder} instance with the applied player playing live label.
     */
    public LabelsBuilder setPlayingLiveLabel(String playingLiveLabel) {
        Assertions.checkState(!buildCalled);

        if (playingLiveLabel != null) {
            this.playingLiveLabel = playingLiveLabel;
        }
        return this;
    }

    /**
     * Sets the player now playing label.
     *
     * @param nowPlayingLabel the player now playing label.
     * @return the {@code LabelsBuilder} instance with the applied player now playing label.
     */
    public LabelsBuilder setNowPlayingLabel(String nowPlayingLabel) {
        Assertions.checkState(!buildCalled);

        if (nowPlayingLabel != null) {
            this.nowPlayingLabel = nowPlayingLabel;
        }
        return this;
    }

    /**
     * Sets the player audio and subtitles label.
     *
     * @param audioAndSubtitlesLabel the player audio and subtitles label.
     * @return the {@code LabelsBuilder} instance with the applied player audio and subtitles label.
     */
    public LabelsBuilder setAudioAndSubtitlesLabel(String audioAndSubtitlesLabel) {
        Assertions.checkState(!buildCalled);

        if (audioAndSubtitlesLabel != null) {
            this.audioAndSubtitlesLabel = audioAndSubtitlesLabel;
        }
        return this;
    }

    /**
     * Sets the player skip intro label.
     *
     * @param skipIntroLabel the player skip intro label.
     * @return the {@code LabelsBuilder} instance with the applied player skip intro label.
     */
    public LabelsBuilder setSkipIntroLabel(String skipIntroLabel) {
        Assertions.checkState(!buildCalled);

        if (skipIntroLabel != null) {
            this.skipIntroLabel = skipIntroLabel;
        }
        return this;
    }

    /**
     * Sets the player skip credits label.
     *
     * @param skipCreditsLabel the player skip credits label.
     * @return the {@code LabelsBuilder} instance with the applied player skip credits label.
     */
    public LabelsBuilder setSkipCreditsLabel(String skipCreditsLabel) {
        Assertions.checkState(!buildCalled);

        if (skipCreditsLabel != null) {
            this.skipCreditsLabel = skipCreditsLabel;
        }
        return this;
    }

    /**
     * Builds the player labels specified to this builder.
     *
     * @return the {@code Labels} instance to be applied on the player.
     */
    public Labels build() {
        Assertions.checkState(!buildCalled);
        buildCalled = true;

        return new Labels(epgLabel, statsLabel, playLabel, pauseLabel,
                liveLabel, favoriteLabel, watchlistLabel, moreVideosLabel, subtitlesLabel,
                rewindLabel, fastForwardLabel, audioLanguagesLabel, infoLabel, annotationsLabel,
                adsCountdownAdLabel, adsCountdownOfLabel, playingLiveLabel, nowPlayingLabel,
                audioAndSubtitlesLabel, skipIntroLabel, skipCreditsLabel, adsCloseButtonLabel);
    }
}
