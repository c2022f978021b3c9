/*
 * Serves fixed in-memory media over HTTP on a loopback port: the constructor builds every response
 * body (a generated WAV tone, ADTS streams, an HLS playlist with its segments, and a PNG read from
 * disk) into two maps keyed by request path, then starts the server. Each request is answered by
 * handle, which looks the path up in both maps. The maps are written only during construction,
 * before start, so handler threads only ever read them.
 */
package com.telrorix.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The example's static media server on 127.0.0.1, with media it makes itself (no codec is needed to play them
 * under Robolectric):
 * <ul>
 *   <li>{@code /tone.wav}: 3 s of a 440 Hz tone, 16-bit PCM mono 44.1 kHz;</li>
 *   <li>{@code /tone.aac}: 3 s of raw ADTS AAC frames;</li>
 *   <li>{@code /hls/index.m3u8}: an HLS VOD playlist of three 2 s ADTS segments {@code /hls/segN.aac};</li>
 *   <li>{@code /thumb.png}: the stand-in thumbnail example/thumb.png, 220x124 as the widget asks for it.</li>
 * </ul>
 */
public final class MediaServer implements Closeable {

    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int SEGMENTS = 3;
    private static final int SEGMENT_SECONDS = 2;

    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();

    public MediaServer() throws IOException {
        put("/tone.wav", "audio/wav", wav(3));
        // 3 * 44100 / 1024 is 129 frames by integer division, about 2.995 s of audio rather than
        // exactly 3 s.
        put("/tone.aac", "audio/aac", adts(3 * SAMPLE_RATE / SAMPLES_PER_FRAME));
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        // 2 * 44100 / 1024 gives 86 frames per segment, so each segment holds 86 * 1024 = 88064
        // samples.
        int framesPerSegment = SEGMENT_SECONDS * SAMPLE_RATE / SAMPLES_PER_FRAME;
        for (int i = 0; i < SEGMENTS; i++) {
            // The duration is computed back from the whole frames, 88064 / 44100 ≈ 1.997 s, so
            // EXTINF matches the segment's real length.
            double seconds = framesPerSegment * (double) SAMPLES_PER_FRAME / SAMPLE_RATE;
            // Locale.ROOT keeps the decimal point a dot whatever the default locale is.
            playlist.append("#EXTINF:").append(String.format(java.util.Locale.ROOT, "%.3f", seconds))
                    .append(",\nseg").append(i).append(".aac\n");
            // The playlist lists segN.aac as a relative URI, which resolves against /hls/, so the
            // two paths must stay in step.
            put("/hls/seg" + i + ".aac", "audio/aac", adts(framesPerSegment));
        }
        playlist.append("#EXT-X-ENDLIST\n");
        // The path is relative to the working directory; if the file is missing, the constructor
        // throws IOException before the server is created.
        put("/thumb.png", "image/png", Files.readAllBytes(Paths.get("example/thumb.png")));
        put("/hls/index.m3u8", "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));

        // Port 0 makes the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void put(String path, String type, byte[] body) {
        files.put(path, body);
        types.put(path, type);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(path);
        if (body == null) {
            // A length of -1 sends no body, so unknown paths get an empty 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", types.get(path));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // HEAD gets the same status and Content-Type, but no body is written.
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] wav(int seconds) {
        int samples = seconds * SAMPLE_RATE;
        // A 44-byte header followed by 2 bytes per sample: 132300 samples give 264644 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: the 36 remaining header bytes plus
        // the data.
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // Amplitude 8000 stays well inside the signed 16-bit range, so the cast never wraps.
            buffer.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return buffer.array();
    }

    /** ADTS frames (AAC LC, 44.1 kHz, mono): a 7-byte header and any payload make a stream the extractor reads. */
    private static byte[] adts(int frames) {
        int payload = 64;
        // With 64 payload bytes, each frame is 71 bytes long including its header.
        int length = 7 + payload;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            out.write(0xFF);
            out.write(0xF1);
            out.write(0x50);
            // The frame length is spread over three header bytes: for 71, these hold 71 >> 11 = 0,
            // (71 >> 3) & 0xFF = 8, and (71 & 7) << 5 = 224 in the top bits, ORed with 0x1F to
            // give 255.
            out.write(0x40 | (length >> 11));
            out.write((length >> 3) & 0xFF);
            out.write(((length & 7) << 5) | 0x1F);
            out.write(0xFC);
            out.write(new byte[payload], 0, payload);
        }
        return out.toByteArray();
    }
}
