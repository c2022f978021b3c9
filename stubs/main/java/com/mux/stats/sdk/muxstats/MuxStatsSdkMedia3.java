/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;

import com.mux.stats.sdk.core.MuxSDKViewOrientation;
import com.mux.stats.sdk.core.events.playback.AdEvent;
import com.mux.stats.sdk.core.model.CustomerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Mux Data view of a media3 player: it keeps the customer data, the player and ad events (by
 * Mux event type, in order), the errors, the orientation, the player view and screen size.
 */
public class MuxStatsSdkMedia3<P extends Player> {

  public static final String EVENT_PLAY = "play";
  public static final String EVENT_PAUSE = "pause";
  public static final String EVENT_PLAYING = "playing";
  public static final String EVENT_ENDED = "ended";
  public static final String EVENT_ERROR = "error";
  public static final String EVENT_VIDEO_CHANGE = "videochange";
  public static final String EVENT_ORIENTATION_CHANGE = "orientationchange";

  private final Context context;
  private final String envKey;
  private final P player;
  private final PlayerBinding<P> playerBinding;
  private final AdCollector adCollector;
  private final List<String> events = new CopyOnWriteArrayList<>();
  private final List<AdEvent> adEvents = new CopyOnWriteArrayList<>();
  private final List<MuxErrorException> errors = new CopyOnWriteArrayList<>();

  private CustomerData customerData;
  @Nullable private View playerView;
  @Nullable private MuxSDKViewOrientation orientation;
  private int screenWidth;
  private int screenHeight;
  private boolean automaticErrorTracking = true;
  private boolean released;

  public MuxStatsSdkMedia3(Context context, String envKey, CustomerData customerData, P player,
      @Nullable View playerView, PlayerBinding<P> playerBinding) {
    this.context = context;
    this.envKey = envKey;
    this.customerData = customerData;
    this.player = player;
    this.playerView = playerView;
    this.playerBinding = playerBinding;
    this.adCollector = new AdCollector(this);
    playerBinding.bindPlayer(player, this);
  }

  public String getEnvKey() {
    return envKey;
  }

  public P getBoundPlayer() {
    return player;
  }

  public AdCollector getAdCollector() {
    return adCollector;
  }

  public CustomerData getCustomerData() {
    return customerData;
  }

  public void updateCustomerData(CustomerData customerData) {
    this.customerData = customerData;
  }

  /** Starts a new view for another video with the given video data. */
  public void videoChange(CustomerVideoData customerVideoData) {
    customerData.setCustomerVideoData(customerVideoData);
    recordEvent(EVENT_VIDEO_CHANGE);
  }

  public void setAutomaticErrorTracking(boolean enabled) {
    this.automaticErrorTracking = enabled;
  }

  public boolean isAutomaticErrorTracking() {
    return automaticErrorTracking;
  }

  public void error(MuxErrorException error) {
    errors.add(error);
    recordEvent(EVENT_ERROR);
  }

  public void orientationChange(MuxSDKViewOrientation orientation) {
    this.orientation = orientation;
    recordEvent(EVENT_ORIENTATION_CHANGE);
  }

  public void setPlayerView(@Nullable View playerView) {
    this.playerView = playerView;
  }

  public void setScreenSize(int width, int height) {
    this.screenWidth = width;
    this.screenHeight = height;
  }

  /** Unbinds the player; later events are not kept. */
  public void release() {
    if (!released) {
      released = true;
      playerBinding.unbindPlayer(player);
    }
  }

  public boolean isReleased() {
    return released;
  }

  @Nullable
  public MuxSDKViewOrientation getOrientation() {
    return orientation;
  }

  @Nullable
  public View getPlayerView() {
    return playerView;
  }

  public int getScreenWidth() {
    return screenWidth;
  }

  public int getScreenHeight() {
    return screenHeight;
  }

  /** The Mux event types kept so far, player and ad events in order. */
  public List<String> getEvents() {
    return new ArrayList<>(events);
  }

  public List<AdEvent> getAdEvents() {
    return new ArrayList<>(adEvents);
  }

  public List<MuxErrorException> getErrors() {
    return new ArrayList<>(errors);
  }

  void recordEvent(String type) {
    if (!released) {
      events.add(type);
    }
  }

  void recordAdEvent(AdEvent event) {
    if (!released) {
      adEvents.add(event);
      events.add(event.getType());
    }
  }
}
