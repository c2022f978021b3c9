/*
 * Collects the parsing warnings of a session in the order they are added. Each list operation is
 * synchronized on the instance, so adds on one thread and copy or clear on another do not
 * interleave. Readers get a snapshot from copy rather than the live list. Each Error holds an ad
 * break id, a type and an optional description, and renders itself as JSON.
 */
package com.velnodex.admanagement;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Warnings raised while parsing the documents of a session.
 */
public class ParsingErrors {

    private final List<Error> mErrors = new ArrayList<>();

    public ParsingErrors() {
    }

    synchronized boolean isEmpty() {
        return mErrors.isEmpty();
    }

    synchronized void clear() {
        mErrors.clear();
    }

    synchronized void add(Error error) {
        mErrors.add(error);
    }

    /**
     * Returns a new list, so later adds or a clear leave the caller's copy unchanged.
     */
    synchronized List<Error> copy() {
        return new ArrayList<>(mErrors);
    }

    /**
     * A single parsing warning.
     */
    public static class Error {
        private final String mAdBreakIdentifier;
        private final String mType;
        private final String mDescription;

        Error(String adBreakIdentifier, String type) {
            // The description is left null when none is given.
            this(adBreakIdentifier, type, null);
        }

        Error(String adBreakIdentifier, String type, String description) {
            mAdBreakIdentifier = adBreakIdentifier;
            mType = type;
            mDescription = description;
        }

        /**
         * @return the VMAP {@code breakId} of the ad break concerned, or null
         */
        public String getAdBreakIdentifier() {
            return mAdBreakIdentifier;
        }

        public String getType() {
            return mType;
        }

        public String getDescription() {
            return mDescription;
        }

        public String toJsonString() {
            JSONObject json = new JSONObject();
            try {
                // With org.json, putting a null value removes that key, so a null field is left
                // out of the JSON rather than written as null.
                json.put("adBreakId", mAdBreakIdentifier);
                json.put("type", mType);
                json.put("description", mDescription);
            } catch (JSONException e) {
                // Falls back to an empty object if building the JSON fails.
                return "{}";
            }
            return json.toString();
        }

        @Override
        public String toString() {
            return toJsonString();
        }
    }
}
