/*
 * Turns the asynchronous highlight URL request to the JavaScript side into a single callback. A
 * request stores the callback, arms an 8-second timeout and emits the event. The answer arrives
 * through onHighlightUrlReady, which cancels the timeout and passes the URL on. If no answer comes
 * first, the timeout passes null and clears the callback. Only one request is tracked at a time.
 */
package com.telrorix.video.dorisui.plugin;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.util.Log;

import com.telrorix.video.RNDiceVideoEventEmitter;

public class RequestHighlightUrlPlugin {
    private static final String TAG = RequestHighlightUrlPlugin.class.getName();
    private static final int TIMEOUT_MS = 8000;
    private final Handler handler;
    private final Runnable timeoutRunnable;
    private final RNDiceVideoEventEmitter eventEmitter;
    private Callback callback;

    public interface Callback {
        void onHighlightUrlReady(String highlightUrl);
    }

    public RequestHighlightUrlPlugin(RNDiceVideoEventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
        // The main looper is used, so the timeout runs on the main thread whatever thread made the
        // request.
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutRunnable = () -> {
            // Once the callback has been cleared, a late timeout does nothing.
            if (callback != null) {
                Log.d(TAG, "Requesting highlight URL timed out.");
                callback.onHighlightUrlReady(null);
                callback = null;
            }
        };
    }

    public void requestHighlightUrl(String id, String format, Callback callback) {
        Log.d(TAG, "Requesting highlight URL for video id: " + id);
        // A new request replaces any pending callback, and the replaced callback is never invoked.
        this.callback = callback;
        // Removing before posting leaves at most one timeout pending and restarts the 8-second
        // window.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
        eventEmitter.requestHighlightUrl(id, format);
    }

    public void onHighlightUrlReady(String highlightUrl) {
        if (callback != null) {
            Log.d(TAG, "Requested highlight URL is ready: " + highlightUrl);
            handler.removeCallbacks(timeoutRunnable);
            callback.onHighlightUrlReady(highlightUrl);
        }
    }
}
