/*
 * Forwards RemoteMediaClient progress callbacks to JavaScript as current-position events. Nothing
 * is sent until setEnabled(true) and setEventEmitter have both been called. setSessionDurationMs
 * can replace the duration the Cast client reports.
 */
package com.telrorix.connect.session;

import com.telrorix.connect.models.RNGoogleCastEventNames;
import com.telrorix.connect.utils.EventEmitter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class JsProgressListener implements RemoteMediaClient.ProgressListener {
  public static final int PERIOD_MS = 6000;

  private boolean enabled;
  private EventEmitter eventEmitter;
  private long sessionDurationMs;

  public JsProgressListener() {
    // -1 marks "no override", so the duration from each callback is used.
    sessionDurationMs = -1;
  }

  @Override
  public void onProgressUpdated(long progressMs, long durationMs) {
    if (!enabled || eventEmitter == null) {
      return;
    }
    final WritableMap update = Arguments.createMap();
    update.putDouble("currentPosition", progressMs);
    // Any override of zero or more wins over the reported value; for example, with an override of
    // 3600000 and a reported 0, the event carries 3600000.
    update.putDouble("duration", sessionDurationMs >= 0 ? sessionDurationMs : durationMs);
    eventEmitter.sendEvent(RNGoogleCastEventNames.DCE_SESSION_MANAGER_CURRENT_POSITION, update);
  }

  public void setEventEmitter(EventEmitter eventEmitter) {
    this.eventEmitter = eventEmitter;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setSessionDurationMs(long sessionDurationMs) {
    this.sessionDurationMs = sessionDurationMs;
  }
}
