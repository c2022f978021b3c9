/*
 * A media3 DownloadService whose DownloadManager is the one that DlmWrapper holds. The constructor
 * passes the base class the notification id, the default update interval, the channel id and
 * media3's channel name string. getScheduler uses the platform job scheduler under JOB_ID. The
 * foreground notification is a progress notification built from the current downloads.
 * sendRefreshForeground is static, so code outside the service can bring the service back to the
 * foreground.
 */
package com.telrorix.shield.downloads;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import com.telrorix.shield.downloads.manager.DlmWrapper;

import java.util.List;

public class DownloadService extends androidx.media3.exoplayer.offline.DownloadService {

    private DownloadNotificationHelper notificationHelper;

    public DownloadService() {
        // The final 0 means the channel is created with no description resource.
        super(DownloadServiceConstants.FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                DownloadServiceConstants.CHANNEL_ID,
                androidx.media3.exoplayer.R.string.exo_download_notification_channel_name,
                0);
    }

    /**
     * Shows the foreground notification again when the app comes back from background and downloads are running:
     * the service is started in the foreground with no other command.
     */
    public static void sendRefreshForeground(Context context, Class<? extends androidx.media3.exoplayer.offline.DownloadService> clazz) {
        // An idle manager has no download work, so no service is started.
        if (DlmWrapper.getInstance(context).getDownloadManager().isIdle()) {
            return;
        }
        Intent intent = new Intent(context, clazz)
                .setAction(ACTION_INIT)
                .putExtra(KEY_FOREGROUND, true);
        Util.startForegroundService(context, intent);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return DlmWrapper.getInstance(this).getDownloadManager();
    }

    @Override
    protected Scheduler getScheduler() {
        return new PlatformScheduler(this, DownloadServiceConstants.JOB_ID);
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        // Created for the first notification and reused for every later one.
        if (notificationHelper == null) {
            notificationHelper = new DownloadNotificationHelper(this, DownloadServiceConstants.CHANNEL_ID);
        }
        return notificationHelper.buildProgressNotification(
                this, android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements);
    }
}
