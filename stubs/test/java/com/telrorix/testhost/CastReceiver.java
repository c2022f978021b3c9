/*
 * Test-only stand-in for a Google Cast receiver's media session (the receiver device and its media
 * channel, which the tests cannot reach): it keeps the receiver's media (stream type, duration, ad
 * breaks with their clips, live seekable range) and playback state, and reports them to a real
 * RemoteMediaClient as the Cast media protocol's MEDIA_STATUS messages, the way the Cast media channel
 * hands them on. The RemoteMediaClient (play-services-cast-framework) parses and serves them itself.
 * The requests the client sends the receiver (SEEK, ...) are kept, in order.
 */
package com.telrorix.testhost;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.internal.zzas;
import com.google.android.gms.cast.zzr;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CastReceiver {

  private final RemoteMediaClient client;
  private final boolean live;
  private final long contentDurationMs;
  private final Map<String, JSONObject> clips = new LinkedHashMap<>();
  private final JSONArray breaks = new JSONArray();
  private long liveStartMs = -1;
  private long liveEndMs = -1;
  private final List<JSONObject> requests = new ArrayList<>();

  public CastReceiver(boolean live, long contentDurationMs) {
    // the media control channel of play-services-cast 21.2.0 (com.google.android.gms.cast.internal)
    this.client = new RemoteMediaClient(new zzas(null));
    // the connected Cast API client (zzr) the client sends its requests through: zzh(namespace, message)
    InvocationHandler castApi = (proxy, method, args) -> {
      if (method.getName().equals("zzh")) {
        // Requests are only recorded; unlike a real receiver, nothing answers them, so after a
        // SEEK the reported position changes only on the next play() or playAd().
        requests.add(new JSONObject((String) args[1]));
      }
      Class<?> type = method.getReturnType();
      return type == Task.class ? Tasks.forResult(null) : type == void.class ? null : Array.get(Array.newInstance(type, 1), 0);
    };
    client.zzr((zzr) Proxy.newProxyInstance(zzr.class.getClassLoader(), new Class<?>[] {zzr.class}, castApi));
    this.live = live;
    this.contentDurationMs = contentDurationMs;
  }

  public RemoteMediaClient getClient() {
    return client;
  }

  public List<JSONObject> getRequests() {
    return requests;
  }

  public CastReceiver addClip(String id, long durationMs, long whenSkippableMs, String clickThroughUrl) {
    try {
      JSONObject clip = new JSONObject()
          .put("id", id)
          .put("duration", durationMs / 1000.0)
          .put("clickThroughUrl", clickThroughUrl);
      if (whenSkippableMs >= 0) {
        clip.put("whenSkippable", (int) (whenSkippableMs / 1000));  // whole seconds in the protocol
      }
      clips.put(id, clip);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return this;
  }

  /** A break stitched into the stream at {@code positionMs}, as long as its clips together. */
  public CastReceiver addBreak(String id, long positionMs, boolean watched, String... clipIds) {
    try {
      double durationS = 0;
      JSONArray ids = new JSONArray();
      for (String clipId : clipIds) {
        durationS += clips.get(clipId).getDouble("duration");
        ids.put(clipId);
      }
      breaks.put(new JSONObject()
          .put("id", id)
          .put("position", positionMs / 1000.0)
          .put("duration", durationS)
          .put("breakClipIds", ids)
          .put("isWatched", watched)
          .put("isEmbedded", true));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return this;
  }

  public CastReceiver setLiveWindow(long startMs, long endMs) {
    liveStartMs = startMs;
    liveEndMs = endMs;
    return this;
  }

  /** Reports playback of the content at {@code positionMs}. */
  public void play(long positionMs) {
    send(positionMs, null, null, 0);
  }

  /** Reports playback of clip {@code clipId} of break {@code breakId}, {@code clipPositionMs} into the clip. */
  public void playAd(long positionMs, String breakId, String clipId, long clipPositionMs) {
    send(positionMs, breakId, clipId, clipPositionMs);
  }

  private void send(long positionMs, String breakId, String clipId, long clipPositionMs) {
    try {
      JSONArray breakClips = new JSONArray();
      long adsMs = 0;
      for (JSONObject clip : clips.values()) {
        breakClips.put(clip);
      }
      for (int i = 0; i < breaks.length(); i++) {
        adsMs += (long) (breaks.getJSONObject(i).getDouble("duration") * 1000);
      }
      JSONObject media = new JSONObject()
          .put("contentId", "content")
          .put("contentType", "application/x-mpegurl")
          .put("streamType", live ? "LIVE" : "BUFFERED")
          .put("duration", live ? -1 : (contentDurationMs + adsMs) / 1000.0)
          .put("breaks", breaks)
          .put("breakClips", breakClips);
      JSONObject status = new JSONObject()
          .put("mediaSessionId", 1)
          .put("playbackRate", 1)
          .put("playerState", "PLAYING")
          .put("currentTime", positionMs / 1000.0)
          .put("supportedMediaCommands", 0x1FFFF)
          .put("volume", new JSONObject().put("level", 1).put("muted", false))
          .put("media", media);
      if (breakId != null) {
        // currentBreakTime gets the clip's position, which matches a real receiver only in a
        // break's first clip; a real one counts it from the start of the break.
        status.put("breakStatus", new JSONObject()
            .put("breakId", breakId)
            .put("breakClipId", clipId)
            .put("currentBreakTime", clipPositionMs / 1000.0)
            .put("currentBreakClipTime", clipPositionMs / 1000.0));
      }
      if (live) {
        status.put("liveSeekableRange", new JSONObject()
            .put("start", liveStartMs / 1000.0)
            .put("end", liveEndMs / 1000.0)
            .put("isMovingWindow", true)
            .put("isLiveDone", false));
      }
      JSONObject message = new JSONObject()
          .put("type", "MEDIA_STATUS")
          .put("requestId", 0)
          .put("status", new JSONArray().put(status));
      client.onMessageReceived(null, RemoteMediaClient.NAMESPACE, message.toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
