package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.YoLog;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This resource class holds creative specific information.
 */
@SuppressWarnings({"WeakerAccess", "unused", "RedundantSuppression"})
public final class Resource implements XmlValidation {

    /**
     * Enumeration of the different resource types
     */
    public enum ResourceType {
        /**
         * Static resource
         */
        STATIC,
        /**
         * HTML code resource
         */
        HTML,
        /**
         * iFrame resource
         */
        IFRAME,
        /**
         * Unknown resource type
         */
        UNKNOWN
    }

    private final String mStringData;
    private final String mCreativeType;
    private final ResourceType mType;
    private final boolean mEncoded;

    private byte[] mByteData = null;
    private boolean isFallbackImage = false;

    Resource(String url, String creativeType) {
        mStringData = url;
        mCreativeType = creativeType;
        mType = ResourceType.STATIC;
        mEncoded = false;
    }

    Resource(String code, boolean encoded) {
        mStringData = code;
        mCreativeType = null;
        mType = ResourceType.HTML;
        mEncoded = encoded;
    }

    Resource(String url) {
        mStringData = url;
        mCreativeType = null;
        mType = ResourceType.IFRAME;
        mEncoded = false;
    }

    /**
     * The creative data of type {@link #getResourceType() ResourceType} as a byte array.
     * @return the raw creative data, null if it has not been prefetched.
     */
    public byte[] getByteData() {
        return mByteData;
    }

    /**
     * The creative content type defined by the MIME type, this is only defined for static creatives
     * in other cases this will be null
     * @return Creative content type, null for other creative types.
     */
    public String getCreativeType() {
        return mCreativeType;
    }

    /**
     * This is the resource type, can be used in combination with {@link #getByteData()} or
     * {@link #getStringData()} to retrieve the creative data.
     * @return Resource type
     */
    public ResourceType getResourceType() {
        return mType;
    }

    /**
     * The creative as a String. This contains the URL for static and iFrame resources and the
     * code for HTML resources.
     * @return Creative as a String.
     */
    public String getStringData() {
        return mStringData;
    }

    /**
     * Indicates whether the HTML resource is encoded
     * @return {@code true} if the HTML resource is encoded, {@code false} otherwise.
     */
    public boolean isEncoded() {
        return mEncoded;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        switch (mType) {
            case STATIC:
                builder.append("\nStatic resource (");
                builder.append(mCreativeType);
                builder.append("): ");
                builder.append(mStringData);
                break;

            case HTML:
                builder.append("\nHTML resource (");
                builder.append(mEncoded ? "encoded): "
                        : "unencoded): ");
                builder.append(CustomStringBuilder.formatHtml(mStringData));
                break;

            case IFRAME:
                builder.append("\niFrame resource: ");
                builder.append(mStringData);
                break;

        }

        return builder.toString();
    }

    void prefetch(int timeout) {

        if (null == mByteData && ResourceType.HTML != mType) {
            HttpConnection.get(new HttpRequest(mStringData, timeout), event -> {
                HttpResponse response = event.getPayload();
                if(response.isFailed()) {
                    YoLog.e(Constant.getLogTag(), "Resource prefetch failed, url: "
                            + mStringData + ", status: "
                            + response.getStatus() + ", error: "
                            + response.getErrorCode());
                } else {
                    mByteData = response.getContent();
                }
            });
        }
    }

    void setFallbackImage(boolean value) {
        isFallbackImage = value;
    }


    @Override
    public boolean isValid() {

        switch (mType) {
            case STATIC:
                if (TextUtils.isEmpty(mStringData) ||
                        (!isFallbackImage && TextUtils.isEmpty(mCreativeType))) {
                    return false;
                }
                break;
            case HTML:
                if (TextUtils.isEmpty(mStringData)) {
                    return false;
                }
                break;
            case IFRAME:
                try {
                    new URL(mStringData);
                } catch (MalformedURLException e) {
                    return false;
                }
                break;
            default: return false;
        }

        return true;
    }
}
