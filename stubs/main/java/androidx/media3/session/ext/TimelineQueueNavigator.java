/*
 * Stand-in for androidx.media3.session.ext.TimelineQueueNavigator of the vendor fork of media3
 * (not served). Written from its caller com.alletec.doris.ext.audioonly.AudioService: builds the
 * media session's queue from the windows of the player's timeline, each described by
 * getMediaDescription, and handles the session's skip commands.
 */
package androidx.media3.session.ext;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public abstract class TimelineQueueNavigator implements MediaSessionConnector.QueueNavigator {

  public static final int DEFAULT_MAX_QUEUE_SIZE = 10;

  private final MediaSessionCompat mediaSession;
  private final int maxQueueSize;
  private long activeQueueItemId;

  public TimelineQueueNavigator(MediaSessionCompat mediaSession) {
    this(mediaSession, DEFAULT_MAX_QUEUE_SIZE);
  }

  /**
   * This stub accepts any maxQueueSize, unlike the library class, which fails a state check unless
   * maxQueueSize is above zero. Here a size of zero or less still publishes a queue holding just
   * the current item. For example, with maxQueueSize 0, queueSize is 0, the current item makes the
   * queue size 1, and the loop's size test stops it at once.
   */
  public TimelineQueueNavigator(MediaSessionCompat mediaSession, int maxQueueSize) {
    this.mediaSession = mediaSession;
    this.maxQueueSize = maxQueueSize;
    this.activeQueueItemId = MediaSessionCompat.QueueItem.UNKNOWN_ID;
  }

  /** Returns the description of the window at windowIndex, shown in the queue. */
  public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);

  @Override
  public long getSupportedQueueNavigatorActions(Player player) {
    Timeline timeline = player.getCurrentTimeline();
    if (timeline.isEmpty() || player.isPlayingAd()) {
      return 0;
    }
    long actions = 0;
    if (timeline.getWindowCount() > 1) {
      actions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
    }
    if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) {
      actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
    }
    if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)) {
      actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
    }
    return actions;
  }

  @Override
  public void onTimelineChanged(Player player) {
    publishFloatingQueueWindow(player);
  }

  @Override
  public void onCurrentMediaItemIndexChanged(Player player) {
    if (activeQueueItemId == MediaSessionCompat.QueueItem.UNKNOWN_ID
        || player.getCurrentTimeline().getWindowCount() > maxQueueSize) {
      publishFloatingQueueWindow(player);
    } else if (!player.getCurrentTimeline().isEmpty()) {
      activeQueueItemId = player.getCurrentMediaItemIndex();
    }
  }

  @Override
  public long getActiveQueueItemId(@Nullable Player player) {
    return activeQueueItemId;
  }

  @Override
  public void onSkipToPrevious(Player player) {
    player.seekToPrevious();
  }

  @Override
  public void onSkipToQueueItem(Player player, long id) {
    Timeline timeline = player.getCurrentTimeline();
    if (timeline.isEmpty() || player.isPlayingAd()) {
      return;
    }
    int windowIndex = (int) id;
    if (0 <= windowIndex && windowIndex < timeline.getWindowCount()) {
      player.seekToDefaultPosition(windowIndex);
    }
  }

  @Override
  public void onSkipToNext(Player player) {
    player.seekToNext();
  }

  /** Publishes up to maxQueueSize windows around the current one as the session's queue. */
  private void publishFloatingQueueWindow(Player player) {
    Timeline timeline = player.getCurrentTimeline();
    if (timeline.isEmpty()) {
      mediaSession.setQueue(new ArrayList<>());
      activeQueueItemId = MediaSessionCompat.QueueItem.UNKNOWN_ID;
      return;
    }
    ArrayDeque<MediaSessionCompat.QueueItem> queue = new ArrayDeque<>();
    int queueSize = Math.min(maxQueueSize, timeline.getWindowCount());
    int currentIndex = player.getCurrentMediaItemIndex();
    queue.add(new MediaSessionCompat.QueueItem(getMediaDescription(player, currentIndex), currentIndex));
    boolean shuffle = player.getShuffleModeEnabled();
    int firstIndex = currentIndex;
    int lastIndex = currentIndex;
    while ((firstIndex != C.INDEX_UNSET || lastIndex != C.INDEX_UNSET) && queue.size() < queueSize) {
      if (lastIndex != C.INDEX_UNSET) {
        lastIndex = timeline.getNextWindowIndex(lastIndex, Player.REPEAT_MODE_OFF, shuffle);
        if (lastIndex != C.INDEX_UNSET) {
          queue.addLast(new MediaSessionCompat.QueueItem(getMediaDescription(player, lastIndex), lastIndex));
        }
      }
      if (firstIndex != C.INDEX_UNSET && queue.size() < queueSize) {
        firstIndex = timeline.getPreviousWindowIndex(firstIndex, Player.REPEAT_MODE_OFF, shuffle);
        if (firstIndex != C.INDEX_UNSET) {
          queue.addFirst(new MediaSessionCompat.QueueItem(getMediaDescription(player, firstIndex), firstIndex));
        }
      }
    }
    List<MediaSessionCompat.QueueItem> items = new ArrayList<>(queue);
    mediaSession.setQueue(items);
    activeQueueItemId = currentIndex;
  }
}
