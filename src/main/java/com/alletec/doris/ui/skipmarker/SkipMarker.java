package com.alletec.doris.ui.skipmarker;

/**
 * A part of the content (intro or credits) the viewer can skip, under the name the TV player view uses: the
 * custom UI's {@link com.alletec.doris.custom.ui.entity.marker.SkipMarker}.
 */
public class SkipMarker extends com.alletec.doris.custom.ui.entity.marker.SkipMarker {

    public SkipMarker(long startTimeMs, long endTimeMs, Type skipMarkerType) {
        super(startTimeMs, endTimeMs, skipMarkerType);
    }
}
