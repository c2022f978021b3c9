package com.velnodex.admanagement;

/**
 * Implemented by the objects built from VMAP/VAST elements, to tell whether the element carried
 * what it needs to be used.
 */
public interface XmlValidation {

    /**
     * False means the element lacked something it needs and should not be used.
     */
    boolean isValid();
}
