package com.alletec.doris.entity;

import androidx.media3.common.util.Util;

/**
 * Ad tag parameters used to build an ad request.
 */

public class AdTagParameters {

    /**
     * Google Ad Manager Ad Unit.
     */
    private String iu;

    /**
     * (Content only) Content targeting values that we make available as part of the ad tag.
     */
    private String custParams;

    /**
     * Size(s) of your creative.
     */
    private String sz;

    private String tfcd;

    private String descriptionUrl;

    /**
     * A value for the PPID parameter enables frequency capping across platforms.
     */
    private String ppid;

    private String ptpl;

    private String ptpln;

    /**
     * The CUI Sizes is an option spacial feature for Fire OS.
     * Fire OS offers support for Companion ads in an overlay that plays on top of the video with a visibility of several seconds.
     * This feature is exclusive only to Fire OS and requires the ad tag parameter ciuSzs.
     * For example: ciuSzs=1280x800
     * If this parameter is present we will attempt to locate and a display overlay companions matching the specified sizes.
     * Multiple sizes may be specified by separating sizes with a comma.
     */
    private String ciuSzs;

    /**
     * (Tablet and iPhone only) Multi-Period Timeline global configuration used to force a specific ad type.
     * 1 - force all bumpers, 2 - regular non-multi-period behavior (default), 3 - force all mid-rolls.
     */
    private String mpt;

    /**
     * (Tablet and iPhone only) The MPV parameter, combined with the mpt parameter, allows granular control of ad behavior at each timeline transition.
     * We will use the MPV parameter value to set bumper positioning.
     * If this parameter is not included it assumes a default value of 2, applying only the bumper positioning configured by setting only the mpt parameter.
     * Otherwise, use the following recommended MPV values:
     * 1 - top and bottom/standalone, 2 - top only, 3 - bottom only, 4 - neither top nor bottom.
     */
    private String mpv;

    private String npa;

    private String rdid;

    private String idtype;

    private String isLat;

    /**
     * (CSAI only) The session URL to be constructed using the cu parameter as part of the value. If the cu parameter is blank, add it as the last parameter (no ampersand).
     * If it is not the last parameter, the session is constructed using your ad tag with the cu parameter value appended to it.
     */
    private String sessionUpdateUrl;

    private String vconp;

    /**
     * Video Play Activation.
     */
    private String vpa;

    /**
     * Video Player Mute State.
     */
    private String vpmute;

    private String output;

    private String pp;

    /**
     * (Android and iPhone ONLY) msid is the unique identifier for your application.
     */
    private String msid;

    /**
     * Application name.
     */
    private String an;

    private String url;


    public AdTagParameters(String iu, String custParams, String sz, String tfcd, String descriptionUrl, String ppid,
                    String ptpl, String ptpln, String ciuSzs, String mpt, String mpv, String npa,
                    String rdid, String idtype, String isLat, String sessionUpdateUrl, String vconp,
                    String vpa, String vpmute, String output, String pp, String msid, String an, String url) {
        this.iu = iu;
        this.custParams = custParams;
        this.sz = sz;
        this.tfcd = tfcd;
        this.descriptionUrl = descriptionUrl;
        this.ppid = ppid;
        this.ptpl = ptpl;
        this.ptpln = ptpln;
        this.ciuSzs = ciuSzs;
        this.mpt = mpt;
        this.mpv = mpv;
        this.npa = npa;
        this.rdid = rdid;
        this.idtype = idtype;
        this.isLat = isLat;
        this.sessionUpdateUrl = sessionUpdateUrl;
        this.vconp = vconp;
        this.vpa = vpa;
        this.vpmute = vpmute;
        this.output = output;
        this.pp = pp;
        this.msid = msid;
        this.an = an;
        this.url = url;
    }

    public String getIu() {
        return iu;
    }

    public void setIu(String iu) {
        this.iu = iu;
    }

    public String getCustParams() {
        return custParams;
    }

    public void setCustParams(String custParams) {
        this.custParams = custParams;
    }

    public String getSz() {
        return sz;
    }

    public void setSz(String sz) {
        this.sz = sz;
    }

    public String getTfcd() {
        return tfcd;
    }

    public void setTfcd(String tfcd) {
        this.tfcd = tfcd;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public void setDescriptionUrl(String descriptionUrl) {
        this.descriptionUrl = descriptionUrl;
    }

    public String getPpid() {
        return ppid;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }

    public String getPtpl() {
        return ptpl;
    }

    public void setPtpl(String ptpl) {
        this.ptpl = ptpl;
    }

    public String getPtpln() {
        return ptpln;
    }

    public void setPtpln(String ptpln) {
        this.ptpln = ptpln;
    }

    public String getCiuSzs() {
        return ciuSzs;
    }

    public void setCiuSzs(String ciuSzs) {
        this.ciuSzs = ciuSzs;
    }

    public String getMpt() {
        return mpt;
    }

    public void setMpt(String mpt) {
        this.mpt = mpt;
    }

    public String getMpv() {
        return mpv;
    }

    public void setMpv(String mpv) {
        this.mpv = mpv;
    }

    public String getNpa() {
        return npa;
    }

    public void setNpa(String npa) {
        this.npa = npa;
    }

    public String getRdid() {
        return rdid;
    }

    public void setRdid(String rdid) {
        this.rdid = rdid;
    }

    public String getIdtype() {
        return idtype;
    }

    public void setIdtype(String idtype) {
        this.idtype = idtype;
    }

    public String getIsLat() {
        return isLat;
    }

    public void setIsLat(String isLat) {
        this.isLat = isLat;
    }

    public String getSessionUpdateUrl() {
        return sessionUpdateUrl;
    }

    public void setSessionUpdateUrl(String sessionUpdateUrl) {
        this.sessionUpdateUrl = sessionUpdateUrl;
    }

    public String getVconp() {
        return vconp;
    }

    public void setVconp(String vconp) {
        this.vconp = vconp;
    }

    public String getVpa() {
        return vpa;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public String getVpmute() {
        return vpmute;
    }

    public void setVpmute(String vpmute) {
        this.vpmute = vpmute;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getPp() {
        return pp;
    }

    public void setPp(String pp) {
        this.pp = pp;
    }

    public String getMsid() {
        return msid;
    }

    public void setMsid(String msid) {
        this.msid = msid;
    }

    public String getAn() {
        return an;
    }

    public void setAn(String an) {
        this.an = an;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdTagParameters))
            return false;
        AdTagParameters parameters = (AdTagParameters) o;
        return  Util.areEqual(iu, parameters.iu) &&
                Util.areEqual(custParams, parameters.custParams) &&
                Util.areEqual(sz, parameters.sz) &&
                Util.areEqual(tfcd, parameters.tfcd) &&
                Util.areEqual(descriptionUrl, parameters.descriptionUrl) &&
                Util.areEqual(ppid, parameters.ppid) &&
                Util.areEqual(ptpl, parameters.ptpl) &&
                Util.areEqual(ptpln, parameters.ptpln) &&
                Util.areEqual(ciuSzs, parameters.ciuSzs) &&
                Util.areEqual(mpt, parameters.mpt) &&
                Util.areEqual(mpv, parameters.mpv) &&
                Util.areEqual(npa, parameters.npa) &&
                Util.areEqual(rdid, parameters.rdid) &&
                Util.areEqual(idtype, parameters.idtype) &&
                Util.areEqual(isLat, parameters.isLat) &&
                Util.areEqual(sessionUpdateUrl, parameters.sessionUpdateUrl) &&
                Util.areEqual(vconp, parameters.vconp) &&
                Util.areEqual(vpa, parameters.vpa) &&
                Util.areEqual(vpmute, parameters.vpmute) &&
                Util.areEqual(output, parameters.output) &&
                Util.areEqual(pp, parameters.pp) &&
                Util.areEqual(msid, parameters.msid) &&
                Util.areEqual(an, parameters.an) &&
                Util.areEqual(url, parameters.url);
    }

    @Override
    public int hashCode() {
        int result = iu != null ? iu.hashCode() : 0;
        result = 31 * result + (custParams != null ? custParams.hashCode() : 0);
        result = 31 * result + (sz != null ? sz.hashCode() : 0);
        result = 31 * result + (tfcd != null ? tfcd.hashCode() : 0);
        result = 31 * result + (descriptionUrl != null ? descriptionUrl.hashCode() : 0);
        result = 31 * result + (ppid != null ? ppid.hashCode() : 0);
        result = 31 * result + (ptpl != null ? ptpl.hashCode() : 0);
        result = 31 * result + (ptpln != null ? ptpln.hashCode() : 0);
        result = 31 * result + (ciuSzs != null ? ciuSzs.hashCode() : 0);
        result = 31 * result + (mpt != null ? mpt.hashCode() : 0);
        result = 31 * result + (mpv != null ? mpv.hashCode() : 0);
        result = 31 * result + (npa != null ? npa.hashCode() : 0);
        result = 31 * result + (rdid != null ? rdid.hashCode() : 0);
        result = 31 * result + (idtype != null ? idtype.hashCode() : 0);
        result = 31 * result + (isLat != null ? isLat.hashCode() : 0);
        result = 31 * result + (sessionUpdateUrl != null ? sessionUpdateUrl.hashCode() : 0);
        result = 31 * result + (vconp != null ? vconp.hashCode() : 0);
        result = 31 * result + (vpa != null ? vpa.hashCode() : 0);
        result = 31 * result + (vpmute != null ? vpmute.hashCode() : 0);
        result = 31 * result + (output != null ? output.hashCode() : 0);
        result = 31 * result + (pp != null ? pp.hashCode() : 0);
        result = 31 * result + (msid != null ? msid.hashCode() : 0);
        result = 31 * result + (an != null ? an.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

}
