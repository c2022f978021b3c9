/*
 * Holds the job id, notification channel id and foreground notification id, and the private
 * constructor blocks instantiation.
 */
package com.telrorix.shield.downloads;

final class DownloadServiceConstants {
    static final int JOB_ID = 1;
    static final String CHANNEL_ID = "download_channel";
    static final int FOREGROUND_NOTIFICATION_ID = 1;

    private DownloadServiceConstants() {
    }
}
