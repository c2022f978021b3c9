/*
 * Immutable bundle of the widget's look and launch settings: two colour ints, a logo resource id,
 * the host activity's name and a deep-link prefix, each returned exactly as given to the
 * constructor.
 */
package com.telrorix.widget.model;

/**
 * Set by the host app through {@code WidgetDataSource.storeConfiguration}.
 */
public class WidgetConfiguration {
    private final int backgroundColor;
    private final int primaryColor;
    private final int logoResId;
    private final String hostActivityName;
    private final String deeplinkPrefix;

    /**
     * Nothing is checked, so null strings or a zero resource id pass through unchanged.
     */
    public WidgetConfiguration(int backgroundColor, int primaryColor, int logoResId, String hostActivityName, String deeplinkPrefix) {
        this.backgroundColor = backgroundColor;
        this.primaryColor = primaryColor;
        this.logoResId = logoResId;
        this.hostActivityName = hostActivityName;
        this.deeplinkPrefix = deeplinkPrefix;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getLogoResId() {
        return logoResId;
    }

    public String getHostActivityName() {
        return hostActivityName;
    }

    public String getDeeplinkPrefix() {
        return deeplinkPrefix;
    }
}
