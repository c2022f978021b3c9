/*
 * Parses a WebVTT thumbnail file into cues in file order, each with a time range, an image path
 * and a crop rectangle. Only the header, the timing lines and the line after each timing line are
 * read.
 */
package com.alletec.doris.internal.preview;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.text.webvtt.WebvttParserUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes a WebVTT thumbnail file: cues {@code start --> end} whose text is
 * {@code image.jpg#xywh=x,y,w,h} (or {@code image.jpg} for the whole image).
 */
public class VttThumbnailDecoder {

    private static final String ARROW = "-->";
    private static final Pattern XYWH = Pattern.compile("#xywh=(\\d+),(\\d+),(\\d+),(\\d+)");

    public List<VttThumbnailCueInfo> decode(byte[] vttContent) throws ParserException {
        // A byte order mark is removed wherever it appears, and lines may end in CRLF, LF or CR.
        String[] lines = new String(vttContent, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\\r?\\n|\\r");
        if (lines.length == 0 || !lines[0].startsWith("WEBVTT")) {
            throw ParserException.createForMalformedContainer("Missing WEBVTT header", null);
        }
        List<VttThumbnailCueInfo> cues = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            int arrow = lines[i].indexOf(ARROW);
            if (arrow < 0) {
                continue;
            }
            // Only the first token after the arrow is the end time; any cue settings that follow
            // are ignored.
            String[] end = lines[i].substring(arrow + ARROW.length()).trim().split("\\s+");
            long startTimeUs = WebvttParserUtil.parseTimestampUs(lines[i].substring(0, arrow).trim());
            long endTimeUs = WebvttParserUtil.parseTimestampUs(end[0]);
            String payload = i + 1 < lines.length ? lines[i + 1].trim() : "";
            if (payload.isEmpty()) {
                continue;
            }
            Matcher matcher = XYWH.matcher(payload);
            if (matcher.find()) {
                // For "sprite.jpg#xywh=0,90,160,90" the path is "sprite.jpg" and the crop is x 0,
                // y 90, width 160, height 90.
                cues.add(new VttThumbnailCueInfo(startTimeUs, endTimeUs, payload.substring(0, matcher.start()),
                        Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))));
            } else {
                // Without xywh, any fragment is cut from the path and the rectangle is left all
                // zero.
                int fragment = payload.indexOf('#');
                cues.add(new VttThumbnailCueInfo(startTimeUs, endTimeUs,
                        fragment < 0 ? payload : payload.substring(0, fragment), 0, 0, 0, 0));
            }
            // Skips the payload line just consumed so it is not scanned for an arrow.
            i++;
        }
        return cues;
    }
}
