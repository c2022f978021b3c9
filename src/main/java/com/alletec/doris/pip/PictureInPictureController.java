/*
 * Manages picture-in-picture for a player activity through one shared instance that holds feature
 * flags and the current PiP state, and passes events on to its registered listeners. The host
 * reports playback changes through onIsPlayingChanged, which rebuilds the PiP window's single
 * play/pause action. Tapping that action broadcasts a media-control intent. The receiver,
 * registered only while in PiP, turns that broadcast into listener play or pause callbacks.
 * onPictureInPictureModeChanged must be called on every mode change so the receiver is registered
 * and unregistered in step.
 */
package com.alletec.doris.pip;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.media3.common.util.Log;

import com.alletec.doris.R;
import com.alletec.doris.entity.VideoType;

import java.util.ArrayList;
import java.util.List;

public class PictureInPictureController {
  /**
   * Created on the first getInstance call and reused after that, so every caller shares the same
   * flags and listener list.
   */
  private static PictureInPictureController INSTANCE;
  private static final String TAG = PictureInPictureController.class.getName();
  
  private static final String ACTION_MEDIA_CONTROL = "media_control";
  private static final String EXTRA_CONTROL_TYPE = "control_type";
  
  /**
   * Carried in the broadcast extra to tell the receiver which callback to fire.
   */
  private static final int CONTROL_TYPE_PLAY = 1;
  private static final int CONTROL_TYPE_PAUSE = 2;
  
  /**
   * Distinct request codes keep the play and pause PendingIntents separate, since intents that
   * differ only in extras would otherwise match the same PendingIntent.
   */
  private static final int REQUEST_PLAY = 1;
  private static final int REQUEST_PAUSE = 2;
  
  private boolean isFeatureEnabled;
  /**
   * Checked only by enterInPictureInPicture, not when actions are updated.
   */
  private boolean canEnterInPictureInPicture;
  private boolean isInPictureInPictureMode;
  private final List<EventListener> eventListeners = new ArrayList<>();
  
  @NonNull
  public static PictureInPictureController getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new PictureInPictureController();
    }
    return INSTANCE;
  }
  
  @RequiresApi(api = Build.VERSION_CODES.O)
  public boolean isPictureInPictureSupported(@Nullable Context context) {
    if (context == null) return false;
    PackageManager packageManager = context.getPackageManager();
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }
  
  public boolean isPictureInPicturePermissionGranted(@Nullable Context context) {
    if (context == null) return false;
    AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    // Only MODE_ALLOWED counts, so PiP switched off for the app in system settings gives false.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
        context.getApplicationInfo().uid, context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
  }
  
  public boolean isInPictureInPictureMode() {
    return isInPictureInPictureMode;
  }

  public void addEventListener(@NonNull EventListener listener) {
    eventListeners.add(listener);
  }
  
  public void removeEventListener(@NonNull EventListener listener) {
    eventListeners.remove(listener);
  }
  
  public void setEnabled(boolean enabled) {
    this.isFeatureEnabled = enabled;
  }
  
  public void setCanEnterInPictureInPicture(boolean canEnterInPictureInPicture) {
    this.canEnterInPictureInPicture = canEnterInPictureInPicture;
  }
  
  private final BroadcastReceiver mediaControlReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Drops intents for any other action.
      if (intent == null || !ACTION_MEDIA_CONTROL.equals(intent.getAction())) return;
      
      if (eventListeners.isEmpty()) return;
      // A missing extra defaults to 0, which matches neither case, so nothing is dispatched.
      int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
      switch (controlType) {
        case CONTROL_TYPE_PLAY: {
          for (EventListener listener : eventListeners) {
            listener.onPictureInPicturePlay();
          }
          break;
        }
        case CONTROL_TYPE_PAUSE: {
          for (EventListener listener : eventListeners) {
            listener.onPictureInPicturePause();
          }
          break;
        }
      }
    }
  };
  
  public void onPictureInPictureModeChanged(Context context, boolean isInPictureInPictureMode) {
    if (context == null) return;

    // Stored before listeners run, so a listener that calls isInPictureInPictureMode sees the new
    // value.
    this.isInPictureInPictureMode = isInPictureInPictureMode;
    
    for (EventListener listener : eventListeners) {
      listener.onPictureInPictureModeChanged(this.isInPictureInPictureMode);
    }
    
    // Entering PiP registers the receiver. API 33+ requires an explicit export flag, and exported
    // lets the broadcast fired by the PiP window action arrive.
    if (this.isInPictureInPictureMode) {   
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(mediaControlReceiver, new IntentFilter(ACTION_MEDIA_CONTROL), Context.RECEIVER_EXPORTED);
      } else {
        //noinspection UnspecifiedRegisterReceiverFlag
        context.registerReceiver(mediaControlReceiver, new IntentFilter(ACTION_MEDIA_CONTROL));
      }
    } else {
      // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, for
      // example on a second exit notice, and that is ignored here.
      try {
        context.unregisterReceiver(mediaControlReceiver);
      } catch (IllegalArgumentException e) {
        //Already unregistered
      }
    }
  }
  
  /**
   * While in PiP, the activity becoming visible again is reported to listeners as play, and
   * stopping is reported as pause.
   */
  public void onActivityStarted() {
    if (isInPictureInPictureMode) {
      for (EventListener listener : eventListeners) {
        listener.onPictureInPicturePlay();
      }
    }
  }
  
  public void onActivityStopped() {
    if (isInPictureInPictureMode) {
      for (EventListener listener : eventListeners) {
        listener.onPictureInPicturePause();
      }
    }
  }
  
  @RequiresApi(api = Build.VERSION_CODES.O)
  public void enterInPictureInPicture(Context context) {
    Activity activity = (Activity)context;
    if (activity == null) {
      return;
    }
    // All five conditions must hold. An existing PiP state stops a second entry attempt.
    boolean available = this.isFeatureEnabled
            && !this.isInPictureInPictureMode
            && isPictureInPictureSupported(context)
            && isPictureInPicturePermissionGranted(context)
            && this.canEnterInPictureInPicture;

    if (available) {
      try {
        activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        // Set right away so repeated calls do nothing before the mode-change callback confirms the
        // state.
        this.isInPictureInPictureMode = true;
      } catch (Exception e) {
        Log.e(TAG, "Exception when entering PiP mode", e);
      }
    }
  }
  
  public void onIsPlayingChanged(Context context, boolean isPlaying, VideoType videoType) {
    if (context == null) return;

    // canEnterInPictureInPicture is not required here, so the actions stay current even while
    // entering is blocked.
    boolean available = this.isFeatureEnabled
      && isPictureInPictureSupported(context)
      && isPictureInPicturePermissionGranted(context);

    if (available) {
      Activity activity = (Activity)context;

      // While playing, the action offers pause; otherwise it offers play. For LIVE video, a
      // playing stream gets the empty icon and a disabled action.
      if (isPlaying) {
        updatePictureInPictureActions(activity,
          videoType != VideoType.LIVE ? R.drawable.ic_pip_pause : R.drawable.ic_pip_empty,
          R.string.exo_controls_pause_description,
          CONTROL_TYPE_PAUSE,
          REQUEST_PAUSE,
          videoType != VideoType.LIVE);
      } else {
        updatePictureInPictureActions(activity,
          videoType != VideoType.LIVE ? R.drawable.ic_pip_play : R.drawable.ic_pip_empty,
          R.string.exo_controls_play_description,
          CONTROL_TYPE_PLAY,
          REQUEST_PLAY,
          videoType != VideoType.LIVE);
      }
    }
  }
  
  // Replaces the PiP window actions with a single play/pause control
  @RequiresApi(api = Build.VERSION_CODES.O)
  private void updatePictureInPictureActions(Activity activity, @DrawableRes int iconId, @StringRes int titleId,
                                             int controlType, int requestCode, boolean enabled) {
    // A finishing activity or a disabled feature leaves the current PiP params as they are.
    if ((activity != null && !activity.isFinishing()) && isFeatureEnabled && isPictureInPictureSupported(activity)) {
      PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
      final ArrayList<RemoteAction> actions = new ArrayList<>();
      // The broadcast carries the control type that mediaControlReceiver switches on.
      final PendingIntent intent = PendingIntent.getBroadcast(
        activity,
        requestCode,
        new Intent(ACTION_MEDIA_CONTROL)
          .putExtra(EXTRA_CONTROL_TYPE, controlType),
        PendingIntent.FLAG_IMMUTABLE);
      final Icon icon =
        Icon.createWithResource(
          activity,
          iconId);
      final String title = activity.getString(titleId);
      // The title also serves as the content description.
      final RemoteAction action = new RemoteAction(icon, title, title, intent);
      action.setEnabled(enabled);
      actions.add(action);
      // Replaces any earlier action list, so only one action is ever shown.
      builder.setActions(actions);
      try {
        activity.setPictureInPictureParams(builder.build());
      } catch (Exception e) {
        Log.e(TAG, "Exception setting PiP params", e);
      }
    }
  }
  
  /**
   * Every callback is a no-op by default, so an implementer overrides only the events it needs.
   */
  public interface EventListener {
    default void onPictureInPicturePlay() {}
    
    default void onPictureInPicturePause() {}

    default void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {}
  }
}
