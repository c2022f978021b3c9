package com.velnodex.admanagement.internal;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the fallback response the ad server sends, as JSON, when a session has no ads: an object whose
 * {@code url} member is the URL to play.
 */
public final class JSONParser {

    static final String URL_KEY = "url";

    private JSONParser() {
    }

    /**
     * @param contentType the Content-Type of a response; may be empty
     * @return true for a JSON media type, with or without parameters
     */
    public static boolean isJSON(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return type.equals("application/json") || type.equals("text/json") || type.endsWith("+json");
    }

    /**
     * @param json the response body
     * @return the playback URL of the fallback response
     * @throws JSONException         if the body is not a JSON object with a {@code url} string
     * @throws MalformedURLException if that string is not a URL
     */
    public static URL parseUrl(String json) throws JSONException, MalformedURLException {
        return new URL(new JSONObject(json).getString(URL_KEY));
    }
}
