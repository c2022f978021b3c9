/*
 * Value object for one pending download-log entry: which download, which session, and whether it
 * was downloaded or deleted. Equality and hashing use only downloadId and action, so an item built
 * with a different sessionId still equals a stored one and can be used to look it up or remove it.
 */
package com.telrorix.shield.downloads.logging;

import java.io.Serializable;
import java.util.Objects;

public class LogQueueItem implements Serializable {
    public enum DownloadAction {
        DOWNLOADED,
        DELETED
    }

    public final String downloadId;
    public final String sessionId;
    public final DownloadAction action;

    public LogQueueItem(String downloadId, String sessionId, DownloadAction action) {
        this.downloadId = downloadId;
        this.sessionId = sessionId;
        this.action = action;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogQueueItem that = (LogQueueItem) o;
        // sessionId is left out here, so ("d1", "s1", DELETED) equals ("d1", "s2", DELETED).
        return Objects.equals(downloadId, that.downloadId) && action == that.action;
    }

    @Override
    public int hashCode() {
        return Objects.hash(downloadId, action);
    }

    @Override
    public String toString() {
        return "LogQueueItem{" +
                "downloadId='" + downloadId + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", action=" + action +
                '}';
    }
}
