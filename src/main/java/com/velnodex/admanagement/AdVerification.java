package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The verification (Open Measurement) data of a VAST {@code <Verification>} element.
 */
public class AdVerification implements XmlValidation {

    private final String mVendor;
    private final List<VASTProperty> mResources;
    private final Map<String, TrackingReport> mTrackingEvents;
    private final String mParameters;

    private AnalyticBroker mBroker;
    private EventListener<Integer> mReasonListener;

    AdVerification(AnalyticParser.AdvertData data) {
        mVendor = data.mVerificationVendor;
        mResources = data.mVerificationResources == null ? Collections.emptyList() : data.mVerificationResources;
        mTrackingEvents = data.mVerificationEvents == null ? Collections.emptyMap() : data.mVerificationEvents;
        mParameters = data.mVerificationParameters;
    }

    void postParse(AnalyticBroker broker, EventListener<Integer> reasonListener) {
        mBroker = broker;
        mReasonListener = reasonListener;
    }

    /**
     * @return the {@code vendor} attribute of the verification
     */
    public String getVendor() {
        return mVendor;
    }

    /**
     * @return the {@code JavaScriptResource} and {@code ExecutableResource} properties; the URL is the value,
     * {@code apiFramework}, {@code browserOptional} and {@code type} are attributes
     */
    public List<VASTProperty> getResources() {
        return Collections.unmodifiableList(mResources);
    }

    /**
     * @return the {@code VerificationParameters} text, or null
     */
    public String getVerificationParameters() {
        return mParameters;
    }

    /**
     * @return the tracking reports of the verification, by event name ({@code verificationNotExecuted})
     */
    public Map<String, TrackingReport> getTrackingEvents() {
        return Collections.unmodifiableMap(mTrackingEvents);
    }

    /**
     * Report that the verification script was not executed. The reason is passed as the {@code [REASON]} macro.
     *
     * @param reason VAST verification-not-executed reason code
     */
    public void onVerificationNotExecuted(int reason) {
        if (mReasonListener != null) {
            mReasonListener.handle(new Event<>(reason));
        }
        TrackingReport report = mTrackingEvents.get("verificationNotExecuted");
        if (mBroker != null && report != null) {
            mBroker.fireTrackingReport(report);
        }
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(mVendor) && !mResources.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("\nVerification vendor:").append(mVendor);
        for (VASTProperty resource : mResources) {
            builder.append(CustomStringBuilder.toIndentedString("\n" + resource));
        }
        if (mParameters != null) {
            builder.append(CustomStringBuilder.toIndentedString("\nParameters: " + mParameters));
        }
        for (Map.Entry<String, TrackingReport> entry : mTrackingEvents.entrySet()) {
            builder.append(CustomStringBuilder.toIndentedString("\n" + entry));
        }
        return builder.toString();
    }
}
