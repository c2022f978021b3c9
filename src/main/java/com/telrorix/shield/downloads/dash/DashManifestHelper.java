/*
 * Walks a parsed DASH manifest period by period, adaptation set by adaptation set and
 * representation by representation. One method collects every representation's Format, and the
 * other gathers the distinct key IDs found in DRM scheme data. Both methods are static, keep no
 * state and read the manifest without changing it.
 */
package com.telrorix.shield.downloads.dash;

import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.extractor.mp4.KidExtractor;

import java.util.ArrayList;
import java.util.List;

public class DashManifestHelper {

    public static List<Format> getFormats(DashManifest manifest) {
        // Keeps duplicates and manifest order; a manifest with no periods gives an empty list.
        List<Format> formats = new ArrayList<>();

        for (int i = 0; i < manifest.getPeriodCount(); i++) {

            Period period = manifest.getPeriod(i);
            for (AdaptationSet set : period.adaptationSets) {

                for (Representation r : set.representations) {
                    Format format = r.format;
                    formats.add(format);
                }
            }
        }

        return formats;
    }

    public static List<String> getDefaultKIds(DashManifest manifest) {
        List<String> kids = new ArrayList<>();

        for (int i = 0; i < manifest.getPeriodCount(); i++) {

            Period period = manifest.getPeriod(i);
            for (AdaptationSet set : period.adaptationSets) {

                for (Representation r : set.representations) {

                    // Representations without a format or without DRM init data have no scheme
                    // data to read, so they are skipped.
                    if (r.format == null || r.format.drmInitData == null) {
                        continue;
                    }

                    for (int iData = 0; iData < r.format.drmInitData.schemeDataCount; iData++) {

                        DrmInitData.SchemeData data = r.format.drmInitData.get(iData);

                        if (data == null || data.data == null) {
                            continue;
                        }

                        String[] kidList = KidExtractor.extractKidList(data.data);
                        // A null result from the extractor means this scheme entry adds no key
                        // IDs.
                        if (kidList == null) {
                            continue;
                        }

                        for (String kid : kidList) {
                            // The linear contains check keeps each key ID once, in the order first
                            // seen across all periods.
                            if (! kids.contains(kid)) {
                                kids.add(kid);
                            }
                        }
                    }
                }
            }
        }

        return kids;
    }
}
