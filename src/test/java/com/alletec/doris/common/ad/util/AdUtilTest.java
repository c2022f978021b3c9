/*
 * Pins the ad helper conversions: VAST hh:mm:ss times with an optional fraction go to
 * milliseconds, and null, empty, incomplete or non-numeric input gives the caller's default. Size
 * strings go to int, with 0 for anything that does not parse. Time-unit conversions pass the
 * TIME_UNSET and TIME_END_OF_SOURCE markers through unchanged.
 */
package com.alletec.doris.common.ad.util;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdUtilTest {

    @Test
    public void vastTimesParseToMillisecondsOrTheDefault() {
        // 1 h = 3,600,000 + 2 min = 120,000 + 3 s = 3,000 + 0.25 s = 250, totalling 3,723,250 ms.
        assertEquals(3_723_250, AdUtil.hmsToMs("01:02:03.25", -1));
        assertEquals(15_000, AdUtil.hmsToMs("00:00:15", -1));
        assertEquals(-1, AdUtil.hmsToMs(null, -1));
        assertEquals(-1, AdUtil.hmsToMs("", -1));
        // A bare seconds value without hours and minutes is not accepted.
        assertEquals(-1, AdUtil.hmsToMs("15", -1));
        assertEquals(-1, AdUtil.hmsToMs("00:aa:15", -1));
    }

    @Test
    public void missingOrMalformedSizesAreZero() {
        assertEquals(120, AdUtil.getInt("120"));
        assertEquals(0, AdUtil.getInt(""));
        assertEquals(0, AdUtil.getInt(null));
        assertEquals(0, AdUtil.getInt("12px"));
    }

    @Test
    public void unitConversionsKeepTheUnsetMarkers() {
        assertEquals(2_500_000, AdUtil.msToUs(2_500));
        // Microseconds to milliseconds truncates: 2,500,999 becomes 2,500.
        assertEquals(2_500, AdUtil.usToMs(2_500_999));
        assertEquals(C.TIME_UNSET, AdUtil.msToUs(C.TIME_UNSET));
        assertEquals(C.TIME_END_OF_SOURCE, AdUtil.usToMs(C.TIME_END_OF_SOURCE));
        assertEquals(1.5, AdUtil.msToS(1_500), 0);
        assertEquals(1.5, AdUtil.usToS(1_500_000), 0);
    }
}
