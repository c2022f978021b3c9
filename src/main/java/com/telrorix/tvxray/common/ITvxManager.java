package com.telrorix.tvxray.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alletec.doris.DorisPlayer;

public interface ITvxManager {

  default void init(Context context, Bundle additionalParameters) {
    // Default implementation is empty
  };

  default void setOrientation(boolean isLandscape) {
    // Default implementation is empty
  };

  default View createView(Context context) {
    //use empty view instead of any real one
    return new View(context);
  }

  default void attachPlayer(
      Activity currentActivity,
      View playerView,
      DorisPlayer player
  ) {
    // Default implementation is empty
  }

  default void switchToHighlight(String slug) {
    // Default implementation is empty
  };

  default void setCallback(Callback callback) {
    // Default implementation is empty
  }

  default void onDestroy() {
    // Default implementation is empty
  }

  default void onResume() {
    // Default implementation is empty
  }

  default void onPause() {
    // Default implementation is empty
  }

  default void onStop() {
    // Default implementation is empty
  }

  interface Callback {
    void onTvxClosePressed();
    void onTvxFullScreenPressed(boolean isLandscape);
    void onTvxRequestMatch(String slug);
    void onTvxRequestHighlight(String slug);
  }
}
