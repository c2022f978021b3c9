/*
 * Feeds a ManifestScte35Handler a series of live DASH timelines, each wrapping a manifest whose
 * periods carry a SCTE-35 event stream, and collects the signals it reports as
 * MANIFEST_SCTE35_SIGNAL_CHANGED player events. The period list grows across refreshes. The test
 * checks that only periods not seen before produce signals, that presentation times count from the
 * availability start, and that an event stream of another scheme listed ahead of the SCTE-35 one
 * does not keep its signal from being reported.
 */
package com.alletec.doris.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.EventStream;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.extractor.metadata.emsg.EventMessage;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Scte35Signal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SCTE-35 splice inserts in the event streams of a refreshed DASH manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ManifestScte35HandlerTest {

  private static final long AVAILABILITY_START_MS = 1_700_000_000_000L;
  /** splice_info_section: splice_insert, out of network, immediate, no duration. */
  private static final byte[] SPLICE_INSERT = bytes(0xFC, 0x30, 0x1B, 0, 0, 0, 0, 0, 0, 0, 0xFF, 0xF0, 0x0A,
      0x05, 0, 0, 0, 1, 0x7F, 0xDF, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0);

  @Test
  public void signalsOfEveryNewPeriodAreReportedOnce() {
    List<Scte35Signal> signals = new ArrayList<>();
    ManifestScte35Handler handler = new ManifestScte35Handler(true);
    handler.setDorisPlayerOutput(new DorisPlayerOutput() {
      @Override
      public void onPlayerEvent(DorisPlayerEvent event) {
        if (event.event == DorisPlayerEvent.Event.MANIFEST_SCTE35_SIGNAL_CHANGED) {
          signals.add(event.details.scte35Signal);
        }
      }
    });

    // The first refresh has one period and gives one signal.
    handler.onTimelineChanged(timeline(period(0, 5_000)));
    // The second refresh repeats period 0 and adds two more; only the two new periods report,
    // bringing the total to 3.
    handler.onTimelineChanged(timeline(period(0, 5_000), period(10_000, 2_000), period(20_000, 1_000)));

    // This is the availability start in microseconds; each expected time adds period start plus
    // event time, so period 10_000 ms with its event at 2_000 ms gives startUs + 12_000_000.
    long startUs = AVAILABILITY_START_MS * 1000;
    assertEquals(3, signals.size());
    assertEquals(Arrays.asList(startUs + 5_000_000, startUs + 12_000_000, startUs + 21_000_000), Arrays.asList(
        signals.get(0).getPresentationTimesUs(), signals.get(1).getPresentationTimesUs(),
        signals.get(2).getPresentationTimesUs()));
    // The messages built here are not reported as cue-ins.
    assertFalse(signals.get(0).isCueIn());

    // a later event of another scheme, listed first in the period, does not hide the signal
    EventStream id3 = new EventStream("https://aomedia.org/emsg/ID3", "", 1000, new long[] {9_000_000},
        new EventMessage[] {new EventMessage("https://aomedia.org/emsg/ID3", "", 0, 0, new byte[0])});
    // Same id and start that period(30_000, ...) would give, with the ID3 stream listed before the
    // SCTE-35 stream taken from that period.
    Period both = new Period("p30000", 30_000, Collections.emptyList(),
        Arrays.asList(id3, period(30_000, 5_000).eventStreams.get(0)));
    // Period 20_000 was reported before, so only the new period adds a signal, at 30 s + 5 s.
    handler.onTimelineChanged(timeline(period(20_000, 1_000), both));
    assertEquals(4, signals.size());
    assertEquals(startUs + 35_000_000, signals.get(3).getPresentationTimesUs());
  }

  /**
   * Builds one SCTE-35 event stream with a single message eventMs into the period; stream times
   * are in microseconds, hence eventMs * 1000.
   */
  private static Period period(long startMs, long eventMs) {
    EventMessage message = new EventMessage("urn:scte:scte35:2014:bin", "", 30_000, 0, SPLICE_INSERT);
    EventStream stream = new EventStream("urn:scte:scte35:2014:bin", "", 1000,
        new long[] {eventMs * 1000}, new EventMessage[] {message});
    // The period id is "p" plus its start, and it has no adaptation sets.
    return new Period("p" + startMs, startMs, Collections.emptyList(), Collections.singletonList(stream));
  }

  private static SinglePeriodTimeline timeline(Period... periods) {
    // A dynamic manifest starting at AVAILABILITY_START_MS with the given periods, which the
    // timeline carries as its manifest.
    DashManifest manifest = new DashManifest(AVAILABILITY_START_MS, C.TIME_UNSET, 2000, true, 2000,
        60_000, 6000, AVAILABILITY_START_MS, null, null, null, null, Arrays.asList(periods));
    return new SinglePeriodTimeline(60_000_000, true, true, false, manifest, MediaItem.fromUri("https://example.com/live.mpd"));
  }

  /**
   * Narrowing casts let table entries be written as 0 to 255; values from 0x80 up wrap to negative
   * bytes, so 0xFC becomes -4.
   */
  private static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }
}
