/*
 * Scans the manifest of the last timeline window for SCTE-35 cues and reports each decoded break
 * start or end to the player output as a MANIFEST_SCTE35_SIGNAL_CHANGED event. For DASH it decodes
 * event-stream messages whose absolute time is later than a stored watermark. For HLS it parses
 * EXT-X-DATERANGE tags that follow the last cue handled. Both paths feed raw SCTE-35 bytes into
 * decodeSignal, which decodes them with a reused buffer and decoder and turns splice-insert and
 * time-signal commands into Scte35Signal values. The watermark and the last cue persist between
 * onTimelineChanged calls, so a refresh skips DASH events at or before the watermark and HLS tags
 * up to the last handled cue.
 */
package com.alletec.doris.internal;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.EventStream;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.emsg.EventMessage;
import androidx.media3.extractor.metadata.scte35.SegmentationDescriptor;
import androidx.media3.extractor.metadata.scte35.SpliceDescriptor;
import androidx.media3.extractor.metadata.scte35.SpliceInfoDecoder;
import androidx.media3.extractor.metadata.scte35.SpliceInsertCommand;
import androidx.media3.extractor.metadata.scte35.TimeSignalCommand;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Scte35Signal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles timed meta data for DASH and HLS, and notify SCTE-35 events.
 * <p>
 * For DASH:
 * handled MPEG DASH timed meta data are SCTE-35 event messages within the EventStreams of the manifest periods
 * <p>
 * For HLS:
 * handled HLS timed meta data are EXT-X-DATERANGE tags with ID, START-DATE, DURATION and SCTE35-OUT or SCTE35-IN
 */
public final class ManifestScte35Handler {

    private static final String TAG_DATERANGE = "#EXT-X-DATERANGE";
    private static final String NAME_START_DATE = "START-DATE";
    private static final String NAME_END_DATE = "END-DATE";
    private static final String NAME_DURATION = "DURATION";
    private static final String NAME_SCTE35HEX = "SCTE35";

    /**
     * PATTERN_ID takes the quoted ID, PATTERN_DATERANGE matches every quoted attribute,
     * PATTERN_DURATION reads unquoted decimal seconds for DURATION or PLANNED-DURATION, and
     * PATTERN_SCTE35 takes the unquoted value of an attribute whose name begins with SCTE35.
     */
    private static final Pattern PATTERN_ID = Pattern.compile("ID=\"(.+?)\"");
    private static final Pattern PATTERN_DATERANGE = Pattern.compile("([^=,:]+)=\"(.+?)\"");
    private static final Pattern PATTERN_DURATION = Pattern.compile("(DURATION|PLANNED-DURATION)=(\\d+(\\.\\d+)?)");
    private static final Pattern PATTERN_SCTE35 = Pattern.compile("(SCTE35[^=,:]+)=([^,]+)");

    /**
     * When false, onTimelineChanged does nothing.
     */
    private final boolean enable;
    /**
     * The decoder and input buffer are reused for every signal, so decodeSignal clears the buffer
     * before each use.
     */
    private final SpliceInfoDecoder decoder;
    private final MetadataInputBuffer buffer;
    /**
     * Scratch window refilled from the timeline on each call.
     */
    private final Timeline.Window window;

    private DorisPlayerOutput output;
    /**
     * Absolute DASH time in microseconds of the latest event handled; it starts as C.TIME_UNSET,
     * so the first refresh scans from period 0.
     */
    private long lastDashEventTimesUs;
    /**
     * Last HLS cue handled: its tag text marks where the next refresh resumes, and its id and time
     * feed DURATION-based timing.
     */
    private DateRangeCue lastHlsDateRangeCue;

    public ManifestScte35Handler(boolean enable) {
        this.enable = enable;
        this.window = new Timeline.Window();
        this.decoder = new SpliceInfoDecoder();
        this.buffer = new MetadataInputBuffer();
        setDorisPlayerOutput(null);
        lastDashEventTimesUs = C.TIME_UNSET;
        lastHlsDateRangeCue = null;
    }

    public void setDorisPlayerOutput(DorisPlayerOutput output) {
        this.output = output == null ? ExoDoris.DUMMY_PLAYER_OUTPUT : output;
    }

    public void onTimelineChanged(Timeline timeline) {
        // Only the manifest of the last window is inspected, and manifest types other than DASH
        // and HLS are ignored.
        if (enable && timeline != null && !timeline.isEmpty()) {
            Object manifest = timeline.getWindow(timeline.getLastWindowIndex(false), window).manifest;
            if (manifest instanceof DashManifest) {
                refreshDashManifest((DashManifest) manifest);
            } else if (manifest instanceof HlsManifest) {
                refreshHlsManifest((HlsManifest) manifest);
            }
        }
    }

    private void refreshDashManifest(DashManifest manifest) {
        int periodCount = manifest.getPeriodCount();
        // Period starts are made absolute by adding the availability start, or stay relative when
        // that start is unset.
        long availabilityStartTimeUs = manifest.availabilityStartTimeMs == C.TIME_UNSET ? 0 : Util.msToUs(manifest.availabilityStartTimeMs);
        // Scanning starts at the last period that begins at or before the watermark, or at period
        // 0 if none does.
        int lastPeriodIndex = getLastPeriodIndex(manifest, availabilityStartTimeUs);
        long previousEventTimesUs = lastDashEventTimesUs;
        long maxEventTimesUs = lastDashEventTimesUs;

        for (int i = lastPeriodIndex; i < periodCount; i++) {
            Period period = manifest.getPeriod(i);
            long startTimeUs = Util.msToUs(period.startMs) + availabilityStartTimeUs;
            List<EventStream> eventStreams = period.eventStreams;
            for (int eventStreamIndex = 0; eventStreamIndex < eventStreams.size(); eventStreamIndex++) {
                EventStream eventStream = eventStreams.get(eventStreamIndex);
                for (int eventIndex = 0; eventIndex < eventStream.events.length; eventIndex++) {
                    // Each event is compared with the watermark from the previous refresh rather
                    // than with events just decoded, because decodeEventMessage moves the
                    // watermark; for example, with a 10 s watermark and events at 12 s and then 11
                    // s, both are decoded and 12 s is kept as the maximum.
                    lastDashEventTimesUs = previousEventTimesUs;
                    // Event times are relative to their period, so the period's absolute start is
                    // added.
                    decodeEventMessage(startTimeUs + eventStream.presentationTimesUs[eventIndex], eventStream.events[eventIndex]);
                    maxEventTimesUs = Math.max(maxEventTimesUs, lastDashEventTimesUs);
                }
            }
            // The watermark advances at least to the start of each scanned period, even a period
            // without new events.
            if (maxEventTimesUs < startTimeUs) {
                maxEventTimesUs = startTimeUs;
            }
        }
        lastDashEventTimesUs = maxEventTimesUs;
    }

    private void decodeEventMessage(long timeUs, EventMessage eventMessage) {
        // Events at or before the watermark were handled on an earlier refresh.
        if (timeUs <= lastDashEventTimesUs) {
            return;
        }
        Format format = eventMessage.getWrappedMetadataFormat();
        // Only messages that wrap SCTE-35 data are decoded, but every message that passes the
        // watermark check still advances the watermark below.
        if ("application/x-scte35".equals(format == null ? null : format.sampleMimeType)) {
            // A non-positive event id gives a signal without an id.
            String id = eventMessage.id > 0 ? String.valueOf(eventMessage.id) : null;
            long plannedDurationUs = Util.msToUs(eventMessage.durationMs);
            byte[] binary = Assertions.checkNotNull(eventMessage.getWrappedMetadataBytes());
            decodeSignal(id, timeUs, plannedDurationUs, binary);
        }
        lastDashEventTimesUs = timeUs;
    }

    private int getLastPeriodIndex(DashManifest manifest, long availabilityStartTimeUs) {
        for (int index = manifest.getPeriodCount() - 1; index >= 0; --index) {
            if (Util.msToUs(manifest.getPeriod(index).startMs) + availabilityStartTimeUs <= lastDashEventTimesUs) {
                return index;
            }
        }
        return 0;
    }

    private void refreshHlsManifest(HlsManifest manifest) {
        List<String> lastScte35List = getLastScte35TagList(manifest);
        for (String line : lastScte35List) {
            // Each new tag is parsed with the previous cue as context and then becomes the context
            // for the next tag.
            DateRangeCue dateRangeCue = new DateRangeCue(line, lastHlsDateRangeCue);
            decodeSignal(dateRangeCue.id, dateRangeCue.presentationTimeUs, dateRangeCue.plannedDurationUs, dateRangeCue.binary);
            lastHlsDateRangeCue = dateRangeCue;
        }
    }

    private List<String> getLastScte35TagList(HlsManifest manifest) {
        List<String> lastScte35List = new ArrayList<>();
        List<String> allScte35List = new ArrayList<>();
        // With no earlier cue, every SCTE35 date-range tag counts as new.
        boolean nearLastDateRangeCue = lastHlsDateRangeCue == null;
        for (String tag : manifest.mediaPlaylist.tags) {
            if (!tag.startsWith(TAG_DATERANGE)) {
                continue;
            }
            if (nearLastDateRangeCue) {
                if (tag.indexOf(NAME_SCTE35HEX) > 0) {
                    lastScte35List.add(tag);
                }
            } else {
                // Until the previously handled tag appears again, SCTE35 tags are gathered as a
                // fallback; the matching tag itself goes into neither list.
                nearLastDateRangeCue = tag.equals(lastHlsDateRangeCue.line);
                if (!nearLastDateRangeCue && tag.indexOf(NAME_SCTE35HEX) > 0) {
                    allScte35List.add(tag);
                }
            }
        }
        // If the last handled tag was found, only the tags after it are returned; if it has left
        // the playlist, every SCTE35 tag is returned again.
        return nearLastDateRangeCue ? lastScte35List : allScte35List;
    }

    private void decodeSignal(String id, long presentationTimeUs, long plannedDurationUs, byte[] binary) {
        // Clearing, filling and flipping prepare the reused buffer to be read from position 0 up
        // to the payload length.
        buffer.clear();
        buffer.ensureSpaceForWrite(binary.length);
        Util.castNonNull(buffer.data).put(binary);
        buffer.flip();
        Metadata metadata = decoder.decode(buffer);
        // A null decode result yields no signals.
        for (int count = metadata == null ? 0 : metadata.length(), i = 0; i < count; i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof SpliceInsertCommand) {
                processSpliceInsert(id, presentationTimeUs, plannedDurationUs, (SpliceInsertCommand) entry);
            } else if (entry instanceof TimeSignalCommand) {
                processTimeSignal(id, presentationTimeUs, plannedDurationUs, (TimeSignalCommand) entry, binary);
            }
        }
    }

    private void processSpliceInsert(String id, long presentationTimeUs, long plannedDurationUs, SpliceInsertCommand command) {
        // The last Scte35Signal argument is false for a break start and true for a break end, as
        // in processTimeSignal, so an out-of-network splice is reported as a start.
        outputSignal(new Scte35Signal(id, presentationTimeUs, plannedDurationUs, !command.outOfNetworkIndicator));
        if (command.autoReturn && command.outOfNetworkIndicator) {
            // An auto-returning break also gets an end signal at its start plus the duration, with
            // the manifest's planned duration preferred over the command's break duration; for
            // example, a start at 100 s with 30 s planned gives an end at 130 s.
            long duration = plannedDurationUs > 0 ? plannedDurationUs : command.breakDurationUs;
            outputSignal(new Scte35Signal(id, presentationTimeUs + duration, C.TIME_UNSET, true));
        }
    }

    private void processTimeSignal(String id, long presentationTimeUs, long plannedDurationUs, TimeSignalCommand command, byte[] binary) {
        // Segmentation descriptors are parsed from the same raw bytes, and each matching
        // descriptor emits its own signal.
        List<SpliceDescriptor> descriptorList = SpliceDescriptor.parseDescriptorList(binary);
        int count = descriptorList.size();
        for (int i = 0; i < count; i++) {
            SpliceDescriptor descriptor = descriptorList.get(i);
            if (!descriptor.isSegmentationDescriptor()) {
                continue;
            }
            SegmentationDescriptor.SegmentationType type = ((SegmentationDescriptor) descriptor).segmentationType;
            switch (type) {
                case BREAK_START:
                case PROVIDER_ADVERTISEMENT_START:
                case DISTRIBUTOR_ADVERTISEMENT_START:
                case PROVIDER_PLACEMENT_OPPORTUNITY_START:
                case DISTRIBUTOR_PLACEMENT_OPPORTUNITY_START:
                    outputSignal(new Scte35Signal(id, presentationTimeUs, plannedDurationUs, false));
                    break;
                case BREAK_END:
                case PROVIDER_ADVERTISEMENT_END:
                case DISTRIBUTOR_ADVERTISEMENT_END:
                case PROVIDER_PLACEMENT_OPPORTUNITY_END:
                case DISTRIBUTOR_PLACEMENT_OPPORTUNITY_END:
                    // End signals carry no planned duration.
                    outputSignal(new Scte35Signal(id, presentationTimeUs, C.TIME_UNSET, true));
                    break;
                // Other segmentation types produce no signal.
                default:
                    break;
            }
        }
    }

    private void outputSignal(Scte35Signal scte35Signal) {
        // Each signal becomes a separate player event.
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.MANIFEST_SCTE35_SIGNAL_CHANGED);
        event.details.scte35Signal = scte35Signal;
        output.onPlayerEvent(event);
    }

    /**
     * Parsed form of one EXT-X-DATERANGE tag: its text, id, cue time in microseconds, planned
     * duration and SCTE-35 bytes.
     */
    private static class DateRangeCue {

        public final String line;
        public final String id;
        public final long presentationTimeUs;
        public final long plannedDurationUs;
        public final byte[] binary;

        public DateRangeCue(String line, DateRangeCue last) {
            String id = null;
            String scte35 = null;
            long startTimeUs = C.TIME_UNSET;
            long endTimeUs = C.TIME_UNSET;
            long durationUs = C.TIME_UNSET;
            long plannedDurationUs = C.TIME_UNSET;

            try {
                Matcher idMatcher = PATTERN_ID.matcher(line);
                if (idMatcher.find()) {
                    id = idMatcher.group(1);
                }

                Matcher scte35Matcher = PATTERN_SCTE35.matcher(line);
                // Only the first SCTE35 attribute in the line is used.
                if (scte35Matcher.find()) {
                    scte35 = scte35Matcher.group(2);
                }

                Matcher durationMatcher = PATTERN_DURATION.matcher(line);
                // Only the first DURATION or PLANNED-DURATION attribute is read: DURATION drives
                // the timing below, while PLANNED-DURATION becomes the signal's planned duration.
                // Seconds are rounded to microseconds, so 30.5 becomes 30500000.
                if (durationMatcher.find()) {
                    if (NAME_DURATION.equals(durationMatcher.group(1))) {
                        durationUs = Math.round(Double.parseDouble(durationMatcher.group(2)) * 1_000_000);
                    } else {
                        plannedDurationUs = Math.round(Double.parseDouble(durationMatcher.group(2)) * 1_000_000);
                    }
                }

                Matcher dateRangeMatcher = PATTERN_DATERANGE.matcher(line);
                // Scans every quoted attribute for START-DATE and END-DATE and converts the
                // xs:dateTime values to microseconds since the epoch.
                while (dateRangeMatcher.find()) {
                    String key = dateRangeMatcher.group(1);
                    if (NAME_START_DATE.equals(key)) {
                        startTimeUs = Util.msToUs(Util.parseXsDateTime(dateRangeMatcher.group(2)));
                    } else if (NAME_END_DATE.equals(key)) {
                        endTimeUs = Util.msToUs(Util.parseXsDateTime(dateRangeMatcher.group(2)));
                    }
                }
            } catch (IOException e) {
                // An unparsable date leaves both start and end unset.
                startTimeUs = C.TIME_UNSET;
                endTimeUs = C.TIME_UNSET;
            }

            // A tag that has an END-DATE but no SCTE35-OUT is timed at its end date; for example,
            // START-DATE T with END-DATE T plus 30 s gives T plus 30 s.
            if (endTimeUs != C.TIME_UNSET && !line.contains("SCTE35-OUT=")) {
                startTimeUs = endTimeUs;
            }

            // A DURATION on a tag that shares the previous cue's id times this tag from that cue;
            // for example, a previous cue at 100 s with DURATION 30 gives 130 s.
            if (durationUs != C.TIME_UNSET && last != null && last.id.equals(id)) {
                startTimeUs = last.presentationTimeUs + durationUs;
            }

            this.line = line;
            this.id = id;
            this.presentationTimeUs = startTimeUs;
            this.plannedDurationUs = plannedDurationUs;
            // The first two characters of the hex value, the 0x prefix of an HLS hexadecimal
            // sequence, are dropped; a value of two characters or fewer, or a missing SCTE35
            // attribute, leaves an empty payload.
            this.binary = scte35 != null && scte35.length() > 2 ? Util.getBytesFromHexString(scte35.substring(2)) : new byte[0];
        }

    }

}
