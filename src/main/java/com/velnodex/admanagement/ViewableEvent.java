package com.velnodex.admanagement;

/**
 * Viewability outcomes of an advert, matching the VAST {@code ViewableImpression} children.
 */
public enum ViewableEvent {
    /**
     * Each value stands for one child element of ViewableImpression.
     */
    VIEWABLE,
    NOT_VIEWABLE,
    VIEW_UNDETERMINED
}
