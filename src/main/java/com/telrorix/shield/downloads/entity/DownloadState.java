/*
 * Five states of a download, declared from NOT_DOWNLOADED to ERROR.
 */
package com.telrorix.shield.downloads.entity;

public enum DownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    PAUSED,
    DOWNLOADED,
    ERROR
}
