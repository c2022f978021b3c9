package com.velnodex.admanagement;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element kept as it was found, for the extensions the SDK does not interpret itself.
 */
public class XmlNode {

    private final String mName;
    private final Map<String, String> mAttributes;
    private final List<XmlNode> mChildren = new ArrayList<>();
    private String mInnerText;

    /**
     * @param name       the element name
     * @param attributes the element attributes; the map is copied
     */
    XmlNode(String name, Map<String, String> attributes) {
        mName = name;
        mAttributes = attributes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(attributes);
    }

    void addChild(XmlNode child) {
        mChildren.add(child);
    }

    void setInnerText(String text) {
        mInnerText = text;
    }

    public String getName() {
        return mName;
    }

    /**
     * @return the child elements; never null
     */
    public List<XmlNode> getChildren() {
        return Collections.unmodifiableList(mChildren);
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

    /**
     * @return the text content of the element, or null if it had none
     */
    public String getInnerText() {
        return mInnerText;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("<").append(mName);
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            builder.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
        }
        builder.append('>');
        if (mInnerText != null) {
            builder.append(mInnerText);
        }
        for (XmlNode child : mChildren) {
            builder.append(CustomStringBuilder.toIndentedString("\n" + child));
        }
        if (!mChildren.isEmpty()) {
            builder.append('\n');
        }
        return builder.append("</").append(mName).append('>').toString();
    }
}
