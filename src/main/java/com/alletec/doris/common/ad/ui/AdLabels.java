package com.alletec.doris.common.ad.ui;

public class AdLabels {

    /**
     * Label used for learn more text
     */
    private String learnMoreLabel;

    /**
     * adsCountDown format Ad label 1 of 1 : (0:22)
     * Eg. Ad 1 of 1 : (0:22)
     */
    private String adsCountDownAdLabel;

    /**
     * adsCountDown format Ad label 1 of 1 : (0:22)
     * Eg. Ad 1 of 1 : (0:22)
     */
    private String adsCountDownOfLabel;

    /**
     * skipCountDown format Skip label 1s
     * Eg. Skip in 10s
     */
    private String skipCountDownLabel;

    /**
     * Label used for skip button text
     */
    private String skipLabel;

    public AdLabels() {
    }

    public AdLabels(String learnMoreLabel, String adsCountDownAdLabel, String adsCountDownOfLabel, String skipCountDownLabel, String skipLabel) {
        this.learnMoreLabel = learnMoreLabel;
        this.adsCountDownAdLabel = adsCountDownAdLabel;
        this.adsCountDownOfLabel = adsCountDownOfLabel;
        this.skipCountDownLabel = skipCountDownLabel;
        this.skipLabel = skipLabel;
    }

    public String getLearnMoreLabel() {
        return learnMoreLabel == null ? "More Info" : learnMoreLabel;
    }

    public String getAdsCountDownAdLabel() {
        return adsCountDownAdLabel == null ? "Ad" : adsCountDownAdLabel;
    }

    public String getAdsCountDownOfLabel() {
        return adsCountDownOfLabel == null ? "of" : adsCountDownOfLabel;
    }

    public String getSkipCountDownLabel() {
        return skipCountDownLabel == null ? "Skip in" : skipCountDownLabel;
    }

    public String getSkipLabel() {
        return skipLabel == null ? "Skip Ad" : skipLabel;
    }
}
