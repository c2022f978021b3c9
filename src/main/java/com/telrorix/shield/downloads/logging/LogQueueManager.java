/*
 * Persists a queue of LogQueueItem entries as one Gson-encoded JSON string in a private
 * SharedPreferences file. Each add or remove reads the whole queue back, changes it, serializes it
 * again and stores it with apply(), which updates the in-memory preference at once and writes to
 * disk in the background. The methods are synchronized on the instance, so read-modify-write
 * cycles through one manager cannot interleave.
 */
package com.telrorix.shield.downloads.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class LogQueueManager {
    private static final String TAG = LogQueueManager.class.getCanonicalName();
    private static final String KEY_LOG_QUEUE = "keyLogQueue";
    private static final String PREF_NAME = "logQueue";

    private final SharedPreferences sharedPreferences;
    private final Gson gson;

    public LogQueueManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    public synchronized void add(LogQueueItem item) {
        LogQueue logQueue = getLogQueue();
        logQueue.add(item);
        String json = gson.toJson(logQueue);
        sharedPreferences.edit().putString(KEY_LOG_QUEUE, json).apply();
    }

    public synchronized void remove(LogQueueItem item) {
        LogQueue logQueue = getLogQueue();
        logQueue.remove(item);
        String json = gson.toJson(logQueue);
        sharedPreferences.edit().putString(KEY_LOG_QUEUE, json).apply();
    }

    public synchronized LogQueue getLogQueue() {
        String json = sharedPreferences.getString(KEY_LOG_QUEUE, null);
        if (json == null) {
            // With nothing stored yet, an empty queue comes back instead of null, so add can
            // append to it directly.
            return new LogQueue();
        }
        return gson.fromJson(json, LogQueue.class);
    }
}
