package com.telrorix.connect;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's Google Cast context as the React Native views see it: the current cast state and its
 * changes, handed on to the listeners added here (the player's Cast button).
 */
public class RNGoogleCastContext implements CastStateListener {

  private static RNGoogleCastContext instance;

  private final CastContext castContext;
  private final CopyOnWriteArraySet<CastStateListener> castStateListeners = new CopyOnWriteArraySet<>();
  private int castState;

  RNGoogleCastContext(CastContext castContext) {
    this.castContext = castContext;
    this.castState = castContext.getCastState();
    castContext.addCastStateListener(this);
  }

  /**
   * Returns the cast context once the app has set up Google Cast ({@link CastContext#getSharedInstance(android.content.Context)}),
   * or null while it has not (for instance without Google Play services). Call it on the main thread.
   */
  @Nullable
  public static synchronized RNGoogleCastContext getInstance() {
    if (instance == null) {
      CastContext castContext = CastContext.getSharedInstance();
      if (castContext != null) {
        instance = new RNGoogleCastContext(castContext);
      }
    }
    return instance;
  }

  public int getCastState() {
    return castState;
  }

  public void addCastStateListener(CastStateListener listener) {
    if (listener != null) {
      castStateListeners.add(listener);
    }
  }

  public void removeCastStateListener(CastStateListener listener) {
    castStateListeners.remove(listener);
  }

  @Override
  public void onCastStateChanged(int castState) {
    this.castState = castState;
    for (CastStateListener listener : castStateListeners) {
      listener.onCastStateChanged(castState);
    }
  }
}
