/*
 * Static helpers for building DRM license requests. They cover a Base64 X-DRM-Info header value, a
 * mapping from a scheme UUID or scheme name to a key-system identifier, and a header map carrying
 * a bearer Authorization built from an ActionToken's token.
 */
package com.telrorix.shield.drm.utils;

import android.text.TextUtils;
import android.util.Base64;

import androidx.media3.common.C;

import com.telrorix.shield.drm.entity.ActionToken;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * getSystem(String) maps only this exact, case-sensitive name to the Widevine key system.
     */
    public static String DRM_SCHEME = "widevine";

    /**
     * Builds {"system": scheme, "key_ids": [...]} and Base64-encodes it with NO_WRAP so the value
     * stays on one header line; if building the JSON throws, the method returns null.
     */
    public static String createXDrmInfoHeader(String scheme, List keyIds) {
        String xDrmInfoBase64 = null;
        JSONObject jsonKeyPayload = new JSONObject();
        try {
            jsonKeyPayload.put("system", scheme);
            jsonKeyPayload.put("key_ids", new JSONArray(keyIds));
            xDrmInfoBase64 = Base64.encodeToString(jsonKeyPayload.toString().getBytes(), Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return xDrmInfoBase64;
    }

    public static String getSystem(UUID schemeUuid) {
        if (C.WIDEVINE_UUID.equals(schemeUuid)) {
            return "com.widevine.alpha";
        }
        return "unknown";
    }

    public static String getSystem(String drmScheme) {
        if (DRM_SCHEME.equals(drmScheme)) {
            return "com.widevine.alpha";
        }
        return "unknown";
    }

    public static HashMap<String, String> getParams(ActionToken actionToken) {
        final HashMap<String, String> params = new HashMap<>();
        // A null or empty token leaves the map empty instead of holding a bare "Bearer " value.
        if (!TextUtils.isEmpty(actionToken.getCroToken())) {
            params.put("Authorization", getAuthorisation(actionToken.getCroToken()));
        }
        return params;
    }

    public static String getAuthorisation(String croToken) {
        // For example, a token "abc" yields "Bearer abc".
        return String.format("Bearer %s", croToken);
    }
}
