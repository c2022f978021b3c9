/*
 * Supplies preview bitmaps from a BIF file: the constructor starts an asynchronous OkHttp
 * download, its callback copies the body to a temporary file, and open parses the header and frame
 * index from that file. getImage maps a position to a frame through the index, then reads, decodes
 * and caches that frame's bitmap. open, getImage and close synchronize on the reader; until open
 * succeeds, getImage returns null.
 */
package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.media3.common.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Preview images from a Roku BIF file, downloaded in the background to a temporary file.
 *
 * <p>Layout (little endian): magic at 0, image count at 12, timestamp multiplier (ms) at 16,
 * from 64 an index of (timestamp, offset) pairs ending with timestamp 0xffffffff and the end offset.
 */
public class BIFReader implements PreviewProvider {

    private static final String TAG = "BIFReader";
    private static final byte[] MAGIC = {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a};
    private static final int INDEX_OFFSET = 64;
    private static final int CACHE_SIZE = 20;
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Call call;
    private final LruCache<Integer, Bitmap> cache = new LruCache<>(CACHE_SIZE);
    @Nullable
    private File file;
    @Nullable
    private RandomAccessFile data;
    private long[] timestamps;
    private long[] offsets;
    private long multiplierMs;
    private boolean closed;

    public BIFReader(String url) {
        call = CLIENT.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.w(TAG, "BIF download failed " + url, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Failures are only logged; the reader then never gets an index and getImage keeps
                // returning null.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        Log.w(TAG, "BIF download failed " + url + ": " + response.code());
                        return;
                    }
                    File tempFile = File.createTempFile("preview", ".bif");
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[16 * 1024];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                        }
                    }
                    open(tempFile);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "BIF read failed " + url, e);
                }
            }
        });
    }

    private synchronized void open(File tempFile) throws IOException {
        if (closed) {
            //noinspection ResultOfMethodCallIgnored
            tempFile.delete();
            return;
        }
        // file and data are set before the header is checked, so close still closes and deletes a
        // temporary file whose content proved not to be a BIF.
        file = tempFile;
        RandomAccessFile input = new RandomAccessFile(tempFile, "r");
        data = input;
        byte[] header = new byte[INDEX_OFFSET];
        input.readFully(header);
        for (int i = 0; i < MAGIC.length; i++) {
            if (header[i] != MAGIC[i]) {
                throw new IOException("Not a BIF file");
            }
        }
        ByteBuffer headerBuffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int count = headerBuffer.getInt(12);
        long multiplier = headerBuffer.getInt(16) & 0xffffffffL;
        // Reads count entries plus the closing entry, eight bytes each: with count 3, that is 32
        // bytes read right after the 64-byte header.
        byte[] index = new byte[(count + 1) * 8];
        input.readFully(index);
        ByteBuffer indexBuffer = ByteBuffer.wrap(index).order(ByteOrder.LITTLE_ENDIAN);
        long[] frameTimestamps = new long[count + 1];
        long[] frameOffsets = new long[count + 1];
        for (int i = 0; i <= count; i++) {
            frameTimestamps[i] = indexBuffer.getInt() & 0xffffffffL;
            frameOffsets[i] = indexBuffer.getInt() & 0xffffffffL;
        }
        timestamps = frameTimestamps;
        offsets = frameOffsets;
        // A multiplier of 0 falls back to 1000, and getImage divides positions by this value.
        multiplierMs = multiplier == 0 ? 1000 : multiplier;
    }

    @Nullable
    @Override
    public synchronized Bitmap getImage(long positionMs) {
        if (data == null || timestamps == null || positionMs < 0) {
            return null;
        }
        // Positions are converted to index units by integer division: with multiplier 1000, 12500
        // ms gives timestamp 12.
        long timestamp = positionMs / multiplierMs;
        int frame = -1;
        // Picks the last entry whose timestamp is not above the target, stopping at the first
        // larger one. The closing entry is never chosen, so frame + 1 is always in range.
        // Timestamps 0, 10 and 20 give frame 1 for a target of 12.
        for (int i = 0; i < timestamps.length - 1 && timestamps[i] <= timestamp; i++) {
            frame = i;
        }
        if (frame < 0) {
            return null;
        }
        Bitmap bitmap = cache.get(frame);
        if (bitmap == null) {
            try {
                // A frame's size is the distance to the next offset, which for the last image is
                // the end offset from the closing entry.
                byte[] image = new byte[(int) (offsets[frame + 1] - offsets[frame])];
                data.seek(offsets[frame]);
                data.readFully(image);
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "BIF image read failed", e);
            }
            // Failed reads and decodes are not cached, so the same frame is tried again on the
            // next call.
            if (bitmap != null) {
                cache.put(frame, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public synchronized void close() {
        // Set first, under the same lock as open, so a download still in flight deletes its temp
        // file instead of opening it.
        closed = true;
        call.cancel();
        cache.evictAll();
        try {
            if (data != null) {
                data.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "BIF close failed", e);
        }
        data = null;
        if (file != null) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            file = null;
        }
    }
}
