package com.alletec.doris.ext.audioonly;

import android.content.Context;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.ui.PlayerNotificationManager;

/**
 * Static methods to create a PlayerNotificationManager together with its notification channel.
 */
public class ExoDorisNotificationManager {

    /**
     * Creates a low importance notification channel and a {@link PlayerNotificationManager} that
     * posts to it.
     *
     * <p>To be notified when the notification is posted or cancelled, use {@link
     * #createWithNotificationChannel(Context, String, int, int, int, PlayerNotificationManager.MediaDescriptionAdapter,
     * PlayerNotificationManager.NotificationListener)} instead.
     *
     * @param context            The {@link Context}.
     * @param channelId          The id of the notification channel.
     * @param channelName        A string resource identifier for the user visible name of the channel.
     * @param channelDescription A string resource identifier for the user visible description of the
     *                           channel.
     * @param notificationId     The id with which the notification will be posted.
     * @param mediaDescriptionAdapter    Available media description adapter.
     * @return The {@link PlayerNotificationManager}.
     */
    public static PlayerNotificationManager createWithNotificationChannel(
            Context context,
            String channelId,
            int channelName,
            int channelDescription,
            int notificationId,
            PlayerNotificationManager.MediaDescriptionAdapter mediaDescriptionAdapter) {
        NotificationUtil.createNotificationChannel(
            context,
            channelId,
            channelName,
            channelDescription,
            NotificationUtil.IMPORTANCE_LOW);
        return new PlayerNotificationManager
            .Builder(context, notificationId, channelId)
            .setMediaDescriptionAdapter(mediaDescriptionAdapter)
            .build();
    }

    /**
     * Creates a low importance notification channel and a {@link PlayerNotificationManager} that
     * posts to it and reports to the given notification listener.
     *
     * @param context                 The {@link Context}.
     * @param channelId               The id of the notification channel.
     * @param channelName             A string resource identifier for the user visible name of the channel.
     * @param channelDescription      A string resource identifier for the user visible description of the
     *                                channel.
     * @param notificationId          The id with which the notification will be posted.
     * @param mediaDescriptionAdapter Available media description adapter.
     * @param notificationListener    Available notification listener.
     * @return The {@link PlayerNotificationManager}.
     */
    public static PlayerNotificationManager createWithNotificationChannel(
            Context context,
            String channelId,
            int channelName,
            int channelDescription,
            int notificationId,
            PlayerNotificationManager.MediaDescriptionAdapter mediaDescriptionAdapter,
            PlayerNotificationManager.NotificationListener notificationListener) {
        NotificationUtil.createNotificationChannel(
            context,
            channelId,
            channelName,
            channelDescription,
            NotificationUtil.IMPORTANCE_LOW);
        return new PlayerNotificationManager
            .Builder(context, notificationId, channelId)
            .setMediaDescriptionAdapter(mediaDescriptionAdapter)
            .setNotificationListener(notificationListener)
            .build();
    }

}
