package com.velnodex.admanagement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named value read from a VAST element, with the attributes of that element.
 */
public class VASTProperty {

    private final String mName;
    private String mValue;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();

    VASTProperty(String name, String value) {
        mName = name;
        mValue = value == null ? "" : value;
    }

    VASTProperty(String name, String value, String attributeName, String attributeValue) {
        this(name, value);
        addAttribute(attributeName, attributeValue);
    }

    void addAttribute(String name, String value) {
        if (name != null && value != null) {
            mAttributes.put(name, value);
        }
    }

    void setValue(String value) {
        mValue = value == null ? "" : value;
    }

    public String getName() {
        return mName;
    }

    /**
     * @return the value, or an empty string if the element had none
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @return the value of the named attribute, or null if absent
     */
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(mAttributes);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(mName).append(": ").append(mValue);
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            builder.append(" [").append(attribute.getKey()).append('=').append(attribute.getValue()).append(']');
        }
        return builder.toString();
    }
}
