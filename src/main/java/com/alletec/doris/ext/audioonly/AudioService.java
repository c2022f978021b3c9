/*
 * Hosts an audio-only ExoDoris player in a bound lifecycle service and exposes it to the system
 * through a media session and a media-style notification. onCreate builds the player first, then
 * the session, then the connector and the notification manager, because the last two wrap the
 * player's ExoPlayer and the session token. Clients bind through AudioServiceBinder and call load
 * with a Source. The queue navigator and the notification adapter read the title and thumbnail
 * from that Source. They share one cached thumbnail bitmap keyed by its URL, and onDestroy
 * detaches the connector and the notification manager before releasing the player.
 */
package com.alletec.doris.ext.audioonly;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.lifecycle.LifecycleService;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.session.ext.MediaSessionConnector;
import androidx.media3.session.ext.TimelineQueueNavigator;
import androidx.media3.ui.PlayerNotificationManager;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.Source;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class AudioService extends LifecycleService {

    private static final String TAG = "AudioService";

    private final String PLAYBACK_CHANNEL_ID = "com.alletec.doris.playback_channel";
    private final int PLAYBACK_NOTIFICATION_ID = 45881;
    private final String MEDIA_SESSION_TAG = "com.alletec.doris.audio";
    /**
     * Built once in the constructor and applied to each new player in initializePlayer, with audio
     * focus handling enabled.
     */
    private final AudioAttributes audioAttributes;

    private final IBinder binder;
    private ExoDoris player;
    private Source source;
    private MediaSessionCompat mediaSession;
    private PendingIntent sessionActivityPendingIntent;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager notificationManager;
    /**
     * Shared between the notification's large icon and the media session description, and filled
     * asynchronously by Picasso, so it may be null while a load is pending.
     */
    private Bitmap currentBitmap;
    /**
     * Starts non-null so the cache check in getCurrentLargeIcon can call equals without a null
     * guard.
     */
    private String currentThumbnailUrl = "";

    @SuppressWarnings("deprecation")
    public AudioService() {
        super();
        binder = new AudioServiceBinder();
        audioAttributes = new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build();
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    @OptIn(markerClass = UnstableApi.class)
    public void onCreate() {
        super.onCreate();
        // FLAG_UPDATE_CURRENT with request code 0 makes repeated creation reuse one PendingIntent,
        // and FLAG_IMMUTABLE is only available from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The app's own launcher intent, used both as the session activity and as the
        // notification's tap target.
        Intent sessionIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        sessionActivityPendingIntent = PendingIntent.getActivity(
            getApplicationContext(),
            0,
            sessionIntent,
            flags);
        // Order matters: the connector and the notification manager dereference player and
        // mediaSession, so both must exist first.
        initializePlayer();
        createMediaSession();
        createMediaSessionConnector();
        createNotificationManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The super call lets LifecycleService dispatch its bind lifecycle event, but its result
        // is replaced by the local binder.
        super.onBind(intent);
        return binder;
    }

    @Override
    public void onDestroy() {
        // The session is released first, and the connector and notification manager set their
        // player to null before releasePlayer frees the player they were observing.
        releaseMediaSession();
        releaseMediaSessionConnector();
        releaseNotificationManager();
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Returns the current player, building a fresh one only if it was released.
     */
    public ExoDoris getPlayerInstance() {
        if (player == null) {
            initializePlayer();
        }
        return player;
    }

    public Source getSource() {
        return source;
    }

    public void load(Source source) {
        load(source, true);
    }

    /**
     * The source is stored even when there is no player, so title and thumbnail lookups still see
     * it, but playback starts only if a player exists.
     */
    public void load(Source source, boolean playWhenReady) {
        this.source = source;
        if (player != null) {
            player.load(source, playWhenReady);
        }
    }

    private void initializePlayer() {
        // Releasing first keeps a repeated call from leaving an earlier player alive.
        releasePlayer();
        player = new ExoDorisBuilder(this).build();
        player.getExoPlayer().setAudioAttributes(audioAttributes, true);
        // Makes ExoPlayer pause when audio output becomes noisy, for example when headphones are
        // unplugged.
        player.getExoPlayer().setHandleAudioBecomingNoisy(true);
    }

    private void createMediaSession() {
        releaseMediaSession();
        mediaSession = new MediaSessionCompat(getApplicationContext(), MEDIA_SESSION_TAG);
        mediaSession.setSessionActivity(sessionActivityPendingIntent);
        // Activating the session makes it visible to media controllers and system media UI.
        mediaSession.setActive(true);
    }

    private void createMediaSessionConnector() {
        releaseMediaSessionConnector();
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setQueueNavigator(createQueueNavigator());
        mediaSessionConnector.setPlayer(player.getExoPlayer());
    }

    private TimelineQueueNavigator createQueueNavigator() {
        // Every window index gets the same description: the current source's title and whatever
        // bitmap is cached, which may be null until Picasso delivers it.
        return new TimelineQueueNavigator(mediaSession) {

            @Override
            @Nullable
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentBitmap);
                bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, currentBitmap);
                @Nullable String title =
                    source != null ? source.getAudioTitle() : null;
                return new MediaDescriptionCompat.Builder()
                    .setIconBitmap(currentBitmap)
                    .setTitle(title)
                    .setExtras(bundle)
                    .build();
            }
        };
    }

    private void createNotificationManager() {
        releaseNotificationManager();
        notificationManager = ExoDorisNotificationManager.createWithNotificationChannel(
            getApplicationContext(),
            PLAYBACK_CHANNEL_ID,
            R.string.notification_channel_name,
            R.string.notification_channel_description,
            PLAYBACK_NOTIFICATION_ID,
            createMediaDescriptionAdapter(),
            createNotificationListener()
        );
        // The notification manager wants the framework token, so the compat token is unwrapped and
        // cast.
        notificationManager.setMediaSessionToken((MediaSession.Token) mediaSession.getSessionToken().getToken());
        // Of these toggles only the stop action is enabled, leaving play/pause and stop as the
        // visible controls.
        notificationManager.setUseNextAction(false);
        notificationManager.setUsePreviousAction(false);
        notificationManager.setUseStopAction(true);
        notificationManager.setUseFastForwardAction(false);
        notificationManager.setUseRewindAction(false);
        notificationManager.setPlayer(player.getExoPlayer());
    }

    private PlayerNotificationManager.MediaDescriptionAdapter createMediaDescriptionAdapter() {
        return new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Nullable
            @Override
            public String getCurrentContentTitle(Player player) {
                return source != null ? source.getAudioTitle() : null;
            }

            @Nullable
            @Override
            public PendingIntent createCurrentContentIntent(Player player) {
                return sessionActivityPendingIntent;
            }

            @Nullable
            @Override
            public String getCurrentContentText(Player player) {
                return null;
            }

            @Nullable
            @Override
            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                // With no source or no thumbnail URI, the notification shows no large icon.
                if (source == null || source.getAudioThumbnailUri() == null) {
                    return null;
                }

                String url = source.getAudioThumbnailUri().toString();
                // Cache hit: if the URL matches the last one and its bitmap has arrived, it is
                // returned at once; if the bitmap is still null (pending or failed), the code
                // below starts a new load.
                if (currentThumbnailUrl.equals(url) && currentBitmap != null) {
                    return currentBitmap;
                }

                // Recording the URL and clearing the bitmap keeps a previous source's image from
                // being shown for the new one.
                currentThumbnailUrl = url;
                currentBitmap = null;
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Storing the bitmap lets later icon and description requests hit the
                        // cache; the callback makes the notification manager rebuild with the
                        // icon.
                        currentBitmap = bitmap;
                        callback.onBitmap(currentBitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // On failure the bitmap stays null, so the next icon request for the same
                        // URL tries to load it again.
                        Log.e(TAG, e.getMessage());
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                resolveUrlAsBitmap(url, target);
                // Null now; the real icon is delivered later through callback.onBitmap.
                return null;
            }
        };
    }

    private PlayerNotificationManager.NotificationListener createNotificationListener() {
        return new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                // While the notification is ongoing the service runs in the foreground; API 34 and
                // above require the media playback service type to be passed.
                if (ongoing) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(notificationId, notification);
                    } else {
                        startForeground(notificationId, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    }
                } else {
                    // Leaves the foreground state but keeps the notification, so a paused service
                    // can be stopped by the system while its controls stay visible.
                    stopForeground(false);
                }
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                // A cancelled notification removes the foreground state and stops the service
                // entirely.
                stopForeground(true);
                stopSelf();
            }
        };
    }

    private void resolveUrlAsBitmap(String url, Target target) {
        Picasso.get().load(url).into(target);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    private void releaseMediaSessionConnector() {
        if (mediaSessionConnector != null) {
            // Only detaches the player; the session itself is released separately in
            // releaseMediaSession.
            mediaSessionConnector.setPlayer(null);
            mediaSessionConnector = null;
        }
    }

    private void releaseNotificationManager() {
        if (notificationManager != null) {
            notificationManager.setPlayer(null);
            notificationManager = null;
        }
    }

    /**
     * Returns true if any running-service entry carries this class's fully qualified name.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AudioService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands in-process clients the outer service instance so they can call getPlayerInstance and
     * load directly.
     */
    public class AudioServiceBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }
}
