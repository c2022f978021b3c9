package com.telrorix.video.ads;

import android.content.Context;

import com.alletec.doris.entity.AdTagParameters;

import java.util.Map;

/**
 * Builds the IMA DAI {@link AdTagParameters} from the map the JavaScript side sends, keyed by the Google Ad
 * Manager ad tag names (the keys {@code com.alletec.doris.ext.imadai.AdTagParametersHelper.toMap} writes).
 */
public final class AdTagParametersHelper {

    private AdTagParametersHelper() {
    }

    /**
     * @return the parameters; never null. The app's package name and label stand in for {@code msid} and
     * {@code an} when the map has none, and {@code cust_params} is empty rather than null, since callers append to it.
     */
    public static AdTagParameters createAdTagParameters(Context context, Map<String, Object> map) {
        String custParams = get(map, "cust_params");
        String msid = get(map, "msid");
        String an = get(map, "an");
        return new AdTagParameters(get(map, "iu"), custParams != null ? custParams : "", get(map, "sz"),
                get(map, "tfcd"), get(map, "description_url"), get(map, "ppid"), get(map, "ptpl"), get(map, "ptpln"),
                get(map, "ciu_szs"), get(map, "mpt"), get(map, "mpv"), get(map, "npa"), get(map, "rdid"),
                get(map, "idtype"), get(map, "is_lat"), get(map, "session_update_url"), get(map, "vconp"),
                get(map, "vpa"), get(map, "vpmute"), get(map, "output"), get(map, "pp"),
                msid != null ? msid : context.getPackageName(),
                an != null ? an : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())),
                get(map, "url"));
    }

    private static String get(Map<String, Object> map, String key) {
        Object value = map != null ? map.get(key) : null;
        return value != null ? String.valueOf(value) : null;
    }
}
