/*
 * Caps the player's maximum video size according to the DRM key IDs that a multi-key DASH manifest
 * assigns to its video representations. On timeline changes it reads the last window's manifest
 * and builds one size entry per default key ID, ordered so that smaller sizes come first. When
 * more than one key exists, it caps track selection at the first entry. Later DRM key status
 * updates raise the cap to the largest entry whose key is available. Track selection parameters
 * passed in by callers or reported by the player are clamped to the current cap, and reset()
 * clears all state for a new stream.
 */
package com.alletec.doris.internal;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.exoplayer.dash.manifest.RepresentationKids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The individual handler controls the video representation selection based on the DRM keys
 * declared by the video representations of a multi-key MPD stream.
 *
 * Here we limit the track selection at player's initialization stage and unlimit it when specific
 * key status fetched.
 */
public final class MultiKeyTracksHandler {

  private static final String TAG = MultiKeyTracksHandler.class.getSimpleName();

  /**
   * Limits how many timeline changes are examined; initKeySizeList sets the counter to this value
   * once keys are found, so later timelines are ignored until reset().
   */
  private static final int MAX_MPD_HANDLE_COUNT = 5;

  private final Player player;
  private final Timeline.Window window = new Timeline.Window();

  private int handleCount;
  private KeySize allowedKeySize;
  private List<KeySize> keySizeList;

  public MultiKeyTracksHandler(Player player) {
    this.player = player;
  }

  /**
   * @see Player.Listener#onTimelineChanged(Timeline, int)
   */
  public void onTimelineChanged(Timeline timeline) {
    // The counter grows even for empty timelines or non-DASH manifests, so at most five timeline
    // updates are examined per reset.
    if (handleCount >= MAX_MPD_HANDLE_COUNT) {
      return;
    }
    handleCount += 1;

    if (timeline == null || timeline.isEmpty()) {
      return;
    }
    Object manifest = timeline.getWindow(
      timeline.getLastWindowIndex(false), window).manifest;
    if (manifest instanceof DashManifest) {
      refreshDashManifest((DashManifest) manifest);
    }
  }

  /**
   * Limit the {@link TrackSelectionParameters} based on current {@link KeySize}.
   */
  public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
    parameters = applyAllowedKeySize(parameters);
    player.setTrackSelectionParameters(parameters);
  }

  /**
   * @see Player.Listener#onTrackSelectionParametersChanged(TrackSelectionParameters)
   */
  public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
    TrackSelectionParameters newParameters = applyAllowedKeySize(parameters);
    // applyAllowedKeySize returns the same instance when no clamping is needed, so the player is
    // only updated when the cap actually lowered the size, and the parameters this call produces
    // do not trigger another update.
    if (newParameters != parameters) {
      player.setTrackSelectionParameters(newParameters);
    }
  }

  public void onDrmKeyStatusChange(String drmScheme, String drmContentId, List<UUID> availableKeys) {
    if (!shouldLimitTracks()) {
      return;
    }

    // Scans from the end of the ascending list, so the first match is the largest entry whose key
    // is currently usable.
    KeySize lastAvailableKeySize = null;
    for (int i = keySizeList.size() - 1; i >= 0; i--) {
      KeySize keySize = keySizeList.get(i);
      if (availableKeys.contains(keySize.keyId)) {
        lastAvailableKeySize = keySize;
        break;
      }
    }

    if (lastAvailableKeySize == null) {
      // When no listed key is available, the cap falls back to the smallest entry.
      lastAvailableKeySize = keySizeList.get(0);
    }

    // The cap changes only when the dimensions differ. For example, with a cap of 640x360 and the
    // 1280x720 entry's key available, the cap is raised to 1280x720.
    if (lastAvailableKeySize.isValid() && (allowedKeySize == null
      || lastAvailableKeySize.width != allowedKeySize.width
      || lastAvailableKeySize.height != allowedKeySize.height)) {
      setAllowedKeySize(lastAvailableKeySize);
      Log.i(TAG, "set allowed tracks to usable representation - " +
        lastAvailableKeySize);
    }
  }

  public void reset() {
    handleCount = 0;
    allowedKeySize = null;
    keySizeList = null;
  }

  private void refreshDashManifest(DashManifest dashManifest) {
    // Stays null until some video representation declares default key IDs, and initKeySizeList
    // then does nothing.
    Map<UUID, KeySize> keySizeMap = null;
    int periods = dashManifest.getPeriodCount();
    for (int i = 0; i < periods; i += 1) {
      Period period = dashManifest.getPeriod(i);
      int index = period.getAdaptationSetIndex(C.TRACK_TYPE_VIDEO);
      if (index != C.INDEX_UNSET) {
        for (Representation representation : period.adaptationSets.get(index).representations) {
          keySizeMap = mapDrmKey(representation, keySizeMap);
        }
      }
    }

    initKeySizeList(keySizeMap);
  }

  private Map<UUID, KeySize> mapDrmKey(Representation representation,
                                       Map<UUID, KeySize> keySizeMap) {
    List<UUID> defaultKids = RepresentationKids.defaultKids(representation);
    int defaultKeyCount = defaultKids == null ?
      0 : defaultKids.size();
    if (defaultKeyCount == 0) {
      return keySizeMap;
    }

    if (keySizeMap == null) {
      keySizeMap = new HashMap<>(3);
    }
    for (UUID keyId : defaultKids) {
      // compare keeps the stored entry only if the key matches and this representation fits inside
      // it, otherwise the entry becomes this representation's size. For example, 1920x1080 then
      // 1280x720 under one key keeps 1920x1080.
      KeySize keySize = keySizeMap.containsKey(keyId) ?
        keySizeMap.get(keyId) : KeySize.EMPTY;
      keySizeMap.put(keyId, keySize.compare(
        keyId, representation.format.width, representation.format.height));
    }

    return keySizeMap;
  }

  private void initKeySizeList(Map<UUID, KeySize> keySizeMap) {
    if (keySizeMap == null || keySizeMap.size() == 0) {
      return;
    }

    // A manifest with keys ends timeline handling until reset().
    handleCount = MAX_MPD_HANDLE_COUNT;

    keySizeList = new ArrayList<>(keySizeMap.size());

    int index;
    // Insertion sort: each entry goes just past the last element it exceeds in both width and
    // height. For example, inserting 1280x720 into [640x360, 1920x1080] gives index 1. HashMap
    // order is unspecified, so sizes that neither exceeds stay in arrival order.
    for (Map.Entry<UUID, KeySize> entry : keySizeMap.entrySet()) {
      index = 0;
      for (int i = 0; i < keySizeList.size(); i += 1) {
        KeySize keySize = keySizeList.get(i);
        if (entry.getValue().largerThan(keySize)) {
          index = i + 1;
        }
      }

      keySizeList.add(index, entry.getValue());
      Log.i(TAG, "found drm key - " + index + ", " + entry.getValue());
    }

    KeySize allowedKeySize = keySizeList.get(0);
    // A single-key stream leaves track selection untouched.
    if (shouldLimitTracks() && allowedKeySize.isValid()) {
      setAllowedKeySize(allowedKeySize);
      Log.i(TAG, "set allowed tracks to lower representation - " +
        allowedKeySize);
    }
  }

  private void setAllowedKeySize(KeySize keySize) {
    this.allowedKeySize = keySize;
    // Setting the player's parameters reports back through onTrackSelectionParametersChanged,
    // where the values already equal the cap and are left alone.
    player.setTrackSelectionParameters(
      player.getTrackSelectionParameters()
        .buildUpon()
        .setMaxVideoSize(keySize.width, keySize.height)
        .build()
    );
  }

  private TrackSelectionParameters applyAllowedKeySize(
    TrackSelectionParameters parameters) {
    // Only lowers the limit, never raises it. For example, a maximum of 1920x1080 with a cap of
    // 1280x720 is rewritten to 1280x720.
    if (shouldLimitTracks() && allowedKeySize != null && parameters != null
      && (parameters.maxVideoWidth > allowedKeySize.width
      || parameters.maxVideoHeight > allowedKeySize.height)) {
      Log.i(TAG, "apply allowed track selection parameters - " + allowedKeySize);
      parameters = parameters.buildUpon()
        .setMaxVideoSize(allowedKeySize.width, allowedKeySize.height)
        .build();
    }
    return parameters;
  }

  private boolean shouldLimitTracks() {
    // With one key, every representation shares it, so there is nothing to restrict.
    return keySizeList != null && keySizeList.size() > 1;
  }

  private static class KeySize {
    /**
     * Seed for keys not yet in the map in mapDrmKey; its zero size makes isValid false.
     */
    public static final KeySize EMPTY = new KeySize(C.UUID_NIL, 0, 0);

    public final UUID keyId;
    public final int width;
    public final int height;

    private KeySize(UUID keyId, int width, int height) {
      this.keyId = keyId;
      this.width = width;
      this.height = height;
    }


    /**
     * Returns a {@link KeySize} that is either this instance or a newly created instance.
     * This instance is kept when it has the same {@code keyId} and the given dimensions
     * fit within it.
     *
     * @param keyId The id of the DRM key.
     * @param width The video width of specific representation.
     * @param height The video height of specific representation.
     * @return A {@link KeySize} that representing the video dimensions.
     */
    public KeySize compare(UUID keyId, int width, int height) {
      if (keyId.equals(this.keyId) && width <= this.width && height <= this.height) {
        return this;
      } else {
        return new KeySize(keyId, width, height);
      }
    }

    public boolean largerThan(KeySize keySize) {
      // Both dimensions must be strictly greater, and an invalid entry is never larger.
      return isValid() && width > keySize.width && height > keySize.height;
    }

    public boolean isValid() {
      // Representations whose format lacks positive dimensions produce invalid entries, which are
      // never used as a cap.
      return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof KeySize)) {
        return false;
      }

      KeySize that = (KeySize) obj;
      return Util.areEqual(this.keyId, that.keyId) && this.width == that.width
        && this.height == that.height;
    }

    @Override
    public int hashCode() {
      int code = keyId != null ? keyId.hashCode() : 0;
      code = 31 * code + width;
      code = 31 * code + height;
      return code;
    }

    @Override
    public String toString() {
      return keyId + ", " + width + "x" + height;
    }
  }

}
