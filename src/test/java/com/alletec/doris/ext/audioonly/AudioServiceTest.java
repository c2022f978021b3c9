/*
 * Drives the audio-only service under Robolectric the way a bound client would. setUp serves a
 * three-second AAC episode and a PNG cover from the local media server, registers Picasso's
 * content provider and creates the service. The test binds by calling onBind itself, loads a
 * titled source that points at both files, then waits until the posted notification carries a
 * large icon. Its checks cover the title, the playback channel, the requests for cover and
 * episode, and the foreground notification. tearDown destroys the service before it stops the
 * server.
 */
package com.alletec.doris.ext.audioonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.ExtTestSupport;
import com.alletec.doris.ext.ExtTestSupport.MediaServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Audio-only playback in the bound service, with its media notification. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private MediaServer server;
  private ServiceController<AudioService> controller;

  @Before
  public void setUp() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A real 64×64 PNG is served as the cover, so the image the service fetches can be decoded;
    // the wait below needs a large icon on the notification.
    Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    server = new MediaServer()
        .put("/episode.aac", ExtTestSupport.adts(3))
        .put("/cover.png", png.toByteArray());
    // Picasso's provider, which the host app's manifest merger brings in
    Robolectric.setupContentProvider(PicassoProvider.class);
    // create() runs only the create step; nothing binds through a connection, so the test gets the
    // binder by calling onBind directly.
    controller = Robolectric.buildService(AudioService.class).create();
  }

  @After
  public void tearDown() {
    // The service is destroyed first, so its use of the media ends before the server that serves
    // the media stops.
    controller.destroy();
    server.close();
  }

  @Test
  public void aBoundServiceLoadsTheSourceAndPostsItsNotification() {
    AudioService service =
        ((AudioService.AudioServiceBinder) controller.get().onBind(new Intent(context, AudioService.class)))
            .getService();
    service.load(new SourceBuilder()
        .setUrl(server.url("/episode.aac"))
        .setAudioTitle("Morning news")
        .setAudioThumbnailUrl(server.url("/cover.png"))
        .build());

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The condition needs both a posted notification and its large icon, so it holds only once the
    // cover image is in place; the bound is 10 s of player time.
    assertTrue(ExtTestSupport.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty()
        && shadowOf(manager).getAllNotifications().get(0).getLargeIcon() != null, 10_000));

    List<Notification> notifications = shadowOf(manager).getAllNotifications();
    Notification notification = notifications.get(0);
    assertEquals("Morning news", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // Checks that a channel under exactly this id exists on the notification manager.
    assertNotNull(manager.getNotificationChannel("com.alletec.doris.playback_channel"));
    // requests holds the full request URI as received, so this exact match also means the cover
    // was asked for with no query string.
    assertTrue(server.requests.contains("/cover.png"));
    // posted as ongoing while playing: the service runs in the foreground with it
    Notification foreground = shadowOf(controller.get()).getLastForegroundNotification();
    assertEquals("Morning news", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertTrue(server.requests.contains("/episode.aac"));
  }
}
