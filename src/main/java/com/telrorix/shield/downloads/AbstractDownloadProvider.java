/*
 * Bridges the Media3 DownloadManager to subclasses. It turns download events into DownloadState
 * reports and sends add, remove, pause, resume and requirement commands to DownloadService. A
 * Handler on the main looper polls once a second while the manager is not idle, and on each poll
 * it reports progress for every download in STATE_DOWNLOADING. Each onDownloadChanged event also
 * sends a report and sets up the poll again, and onIdle cancels it. Requirement changes are cached
 * in requirementsMet. A wait on an unmet unmetered-network requirement is passed on through
 * handlePausedDueToWifiOnlyDownload, and subclasses implement both abstract callbacks.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.scheduler.Requirements;

import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.manager.DlmWrapper;

abstract class AbstractDownloadProvider implements DownloadProvider {
    private static final String TAG = AbstractDownloadProvider.class.getSimpleName();
    /**
     * These are passed to sendSetStopReason. A stop reason of 0 lets a download run, while the
     * nonzero 1 holds it in STATE_STOPPED, which handleTaskStateUpdate reports as PAUSED.
     */
    private static final int STOP_REASON_NONE = 0;
    private static final int STOP_REASON_PAUSED = 1;

    private final DownloadManager dlm;
    private final Handler handler;
    /**
     * Starts as true, so hasDownloadCapabilities reports true until the manager first signals a
     * requirements change.
     */
    private boolean requirementsMet = true;

    protected final Context context;

    AbstractDownloadProvider(Context context) {
        // Keeping the application context rather than the caller's keeps the provider from holding
        // on to a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
        dlm = DlmWrapper.getInstance(context).getDownloadManager();
        // Message what 0 is the only message used. Each delivery reports downloading tasks and
        // then calls kickHandler to schedule the next one, forming a one-second loop that ends
        // when the manager is idle.
        handler = new Handler(Looper.getMainLooper(), msg -> {
            for (Download task : dlm.getCurrentDownloads()) {
                if (task.state == Download.STATE_DOWNLOADING) {
                    handleTaskStateUpdate(task);
                }
            }
            kickHandler();
            return true;
        });

        dlm.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
                handleTaskStateUpdate(download);
                kickHandler();
            }

            @Override
            public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
                handleDownloadStateUpdate(download.request.id, DownloadState.NOT_DOWNLOADED, 0d, null);
            }

            @Override
            public void onRequirementsStateChanged(DownloadManager downloadManager, Requirements requirements, int notMetRequirements) {
                // notMetRequirements is a bit mask, and zero means every requirement is satisfied.
                requirementsMet = notMetRequirements == 0;
            }

            @Override
            public void onIdle(DownloadManager downloadManager) {
                // it will be activated eventually if there are downloads
                handler.removeMessages(0);
            }

            @Override
            public void onWaitingForRequirementsChanged(DownloadManager downloadManager, boolean waitingForRequirements) {
                // nothing to report when every download has already completed
                final boolean allCompleted = downloadManager.getCurrentDownloads().stream().allMatch(d -> d.state == Download.STATE_COMPLETED);
                if (allCompleted) {
                    return;
                }
                // All three conditions must hold: the manager is waiting, an unmetered network is
                // required, and that exact bit is among the unmet ones. Waiting on some other
                // requirement does not trigger the callback.
                if (waitingForRequirements
                        && downloadManager.getRequirements().isUnmeteredNetworkRequired()
                        && (downloadManager.getNotMetRequirements() & Requirements.NETWORK_UNMETERED) == Requirements.NETWORK_UNMETERED) {
                    handlePausedDueToWifiOnlyDownload();
                }
            }

            @Override
            public void onInitialized(DownloadManager downloadManager) {
                // nop
            }
        });
    }

    private void kickHandler() {
        // Removing the pending message first keeps at most one poll queued, so a burst of download
        // events does not stack several loops.
        handler.removeMessages(0);
        if (!dlm.isIdle()) {
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            Log.d(TAG, "There are no active downloads");
        }
    }

    boolean downloadOnPause() {
        return dlm.getDownloadsPaused();
    }

    boolean hasDownloadCapabilities() {
        return requirementsMet;
    }

    void setDownloadCapabilities(boolean wifiOnly) {
        // wifiOnly true requires an unmetered network, while false accepts any connected network.
        final var requirements = new Requirements(wifiOnly ? Requirements.NETWORK_UNMETERED : Requirements.NETWORK);
        DownloadService.sendSetRequirements(context, DownloadService.class, requirements, false);
    }

    void startDownloadService() {
        // If the normal start throws IllegalStateException, the service is started again as a
        // foreground service.
        try {
            DownloadService.start(context, DownloadService.class);
        } catch (IllegalStateException e) {
            DownloadService.startForeground(context, DownloadService.class);
        }
    }

    void startDownloadCmd(String contentUrl, Uri uri) {
        // contentUrl serves as both the request id and the stored request data, and the content is
        // typed as a DASH manifest. The trailing false on each send means the service is not asked
        // to start in the foreground.
        final var downloadRequest = new DownloadRequest.Builder(contentUrl, uri)
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .setData(contentUrl.getBytes())
                .build();
        DownloadService.sendAddDownload(
                context,
                DownloadService.class,
                downloadRequest,
                false);
    }

    /**
     * Removes the download whose request id equals contentId.
     */
    void stopDownloadCmd(String contentId, Uri uri) {
        DownloadService.sendRemoveDownload(
                context,
                DownloadService.class,
                contentId,
                false
        );
    }

    /**
     * Pauses one download by giving it a nonzero stop reason, and resumeDownloadCmd clears that
     * reason back to 0.
     */
    void pauseDownloadCmd(String contentId) {
        DownloadService.sendSetStopReason(
                context,
                DownloadService.class,
                contentId,
                STOP_REASON_PAUSED,
                false
        );
    }

    void resumeDownloadCmd(String contentId) {
        DownloadService.sendSetStopReason(
                context,
                DownloadService.class,
                contentId,
                STOP_REASON_NONE,
                false
        );
    }

    /**
     * Pauses the whole manager rather than one download, which is the flag downloadOnPause reads
     * back.
     */
    void pauseAllDownloadsCmd() {
        DownloadService.sendPauseDownloads(
                context,
                DownloadService.class,
                false
        );
    }

    void resumeAllDownloadsCmd() {
        DownloadService.sendResumeDownloads(
                context,
                DownloadService.class,
                false
        );
    }

    private void handleTaskStateUpdate(Download download) {
        final String id = download.request.id;
        // workaround it because Exo emits -1 as starting point for download
        final float percent = download.getPercentDownloaded();
        // Converts percent to a fraction clamped at zero. For example, 45.5 becomes 0.455, and -1
        // or 0 both become 0.
        Double progress = (double) (percent > 0 ? percent / 100 : 0f);
        DownloadState ds;
        Throwable err = null;
        // Queued downloads are reported as PAUSED just like stopped ones, and RESTARTING counts as
        // DOWNLOADING. A failure carries a message-less IllegalStateException, and REMOVING or any
        // unknown state becomes NOT_DOWNLOADED.
        switch (download.state) {
            case Download.STATE_QUEUED:
            case Download.STATE_STOPPED:
                ds = DownloadState.PAUSED;
                break;
            case Download.STATE_DOWNLOADING:
            case Download.STATE_RESTARTING:
                ds = DownloadState.DOWNLOADING;
                break;
            case Download.STATE_COMPLETED:
                ds = DownloadState.DOWNLOADED;
                break;
            case Download.STATE_FAILED:
                ds = DownloadState.ERROR;
                err = new IllegalStateException();
                break;
            case Download.STATE_REMOVING:
                ds = DownloadState.NOT_DOWNLOADED;
                break;
            default:
                ds = DownloadState.NOT_DOWNLOADED;
        }
        handleDownloadStateUpdate(id, ds, progress, err);
    }

    /**
     * Receives every state report. progress is a fraction from 0 to 1, and err is non-null only
     * for ERROR.
     */
    abstract void handleDownloadStateUpdate(String assetId, DownloadState state, Double progress, Throwable err);
    /**
     * Called when downloads are waiting for an unmetered network while at least one of them is not
     * completed.
     */
    abstract void handlePausedDueToWifiOnlyDownload();
}
