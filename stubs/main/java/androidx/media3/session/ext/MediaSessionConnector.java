/*
 * Stand-in for androidx.media3.session.ext.MediaSessionConnector of the vendor fork of media3
 * (not served; stock media3-session 1.8.0 has no session.ext package). Written from its callers
 * com.alletec.doris.ExoDoris and ext.audioonly.AudioService: it mirrors a Player into a
 * MediaSessionCompat (playback state, metadata, queue) and routes the session's transport
 * commands (play, pause, stop, seek, fast-forward, rewind, skip) to the Player.
 */
package androidx.media3.session.ext;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.util.List;

public final class MediaSessionConnector {

  /** Handles the queue of the media session and its skip commands. */
  public interface QueueNavigator {

    /** Returns the PlaybackStateCompat.ACTION_SKIP_* actions available now. */
    long getSupportedQueueNavigatorActions(Player player);

    void onTimelineChanged(Player player);

    void onCurrentMediaItemIndexChanged(Player player);

    /** Returns the id of the active queue item, or MediaSessionCompat.QueueItem.UNKNOWN_ID. */
    long getActiveQueueItemId(@Nullable Player player);

    void onSkipToPrevious(Player player);

    void onSkipToQueueItem(Player player, long id);

    void onSkipToNext(Player player);
  }

  private static final long BASE_ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE
      | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
      | PlaybackStateCompat.ACTION_STOP;

  public final MediaSessionCompat mediaSession;

  private final ComponentListener componentListener;
  @Nullable private Player player;
  @Nullable private QueueNavigator queueNavigator;

  public MediaSessionConnector(MediaSessionCompat mediaSession) {
    this.mediaSession = mediaSession;
    this.componentListener = new ComponentListener();
  }

  /**
   * Sets the player mirrored into the media session, or null to detach it. The session's
   * commands are run on the player's application looper.
   */
  public void setPlayer(@Nullable Player player) {
    if (this.player != null) {
      this.player.removeListener(componentListener);
    }
    this.player = player;
    if (player != null) {
      player.addListener(componentListener);
      mediaSession.setCallback(componentListener, new Handler(player.getApplicationLooper()));
    } else {
      mediaSession.setCallback(null);
    }
    if (player != null && queueNavigator != null) {
      queueNavigator.onTimelineChanged(player);
    }
    invalidateMediaSessionPlaybackState();
    invalidateMediaSessionMetadata();
  }

  public void setQueueNavigator(@Nullable QueueNavigator queueNavigator) {
    this.queueNavigator = queueNavigator;
    if (player != null && queueNavigator != null) {
      queueNavigator.onTimelineChanged(player);
      invalidateMediaSessionPlaybackState();
      invalidateMediaSessionMetadata();
    }
  }

  /** Publishes the player's state, position, speed and available actions to the session. */
  public void invalidateMediaSessionPlaybackState() {
    PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
    Player player = this.player;
    if (player == null) {
      builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0, 0).setActions(0);
      mediaSession.setPlaybackState(builder.build());
      return;
    }
    @Nullable PlaybackException error = player.getPlayerError();
    int state = error != null ? PlaybackStateCompat.STATE_ERROR
        : toSessionState(player.getPlaybackState(), player.getPlayWhenReady());
    if (error != null) {
      // The error is always reported with ERROR_CODE_UNKNOWN_ERROR and the exception's own
      // message. ExoPlayer's MediaSessionConnector instead sets an error code and message only
      // through an ErrorMessageProvider it has been given.
      builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error.getMessage());
    }
    float speed = player.isPlaying() ? player.getPlaybackParameters().speed : 0f;
    long activeQueueItemId = queueNavigator != null
        ? queueNavigator.getActiveQueueItemId(player)
        : MediaSessionCompat.QueueItem.UNKNOWN_ID;
    builder.setActions(getActions(player))
        .setActiveQueueItemId(activeQueueItemId)
        .setBufferedPosition(player.getBufferedPosition())
        .setState(state, player.getCurrentPosition(), speed, android.os.SystemClock.elapsedRealtime());
    mediaSession.setPlaybackState(builder.build());
  }

  /**
   * Publishes the metadata of the current item: the description of the active queue item when a
   * queue navigator is set (with its extras), else the player's media metadata, and the duration.
   */
  public void invalidateMediaSessionMetadata() {
    Player player = this.player;
    if (player == null || player.getCurrentTimeline().isEmpty()) {
      mediaSession.setMetadata(null);
      return;
    }
    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
    if (player.isPlayingAd()) {
      builder.putLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT, 1);
    }
    long duration = player.isCurrentMediaItemDynamic() || player.getDuration() == C.TIME_UNSET
        ? -1 : player.getDuration();
    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
    @Nullable MediaDescriptionCompat description = getActiveDescription(player);
    if (description != null) {
      putDescription(builder, description);
    } else if (player.getMediaMetadata().title != null) {
      builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, player.getMediaMetadata().title);
      builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, player.getMediaMetadata().title);
    }
    mediaSession.setMetadata(builder.build());
  }

  @Nullable
  private MediaDescriptionCompat getActiveDescription(Player player) {
    if (queueNavigator == null) {
      return null;
    }
    long activeId = queueNavigator.getActiveQueueItemId(player);
    MediaControllerCompat controller = mediaSession.getController();
    List<MediaSessionCompat.QueueItem> queue = controller == null ? null : controller.getQueue();
    if (queue == null) {
      return null;
    }
    for (MediaSessionCompat.QueueItem item : queue) {
      if (item.getQueueId() == activeId) {
        return item.getDescription();
      }
    }
    return null;
  }

  private static void putDescription(MediaMetadataCompat.Builder builder,
      MediaDescriptionCompat description) {
    Bundle extras = description.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) {
        Object value = extras.get(key);
        if (value instanceof String) {
          builder.putString(key, (String) value);
        } else if (value instanceof CharSequence) {
          builder.putText(key, (CharSequence) value);
        } else if (value instanceof Long || value instanceof Integer) {
          builder.putLong(key, ((Number) value).longValue());
        } else if (value instanceof Bitmap) {
          builder.putBitmap(key, (Bitmap) value);
        } else if (value instanceof RatingCompat) {
          builder.putRating(key, (RatingCompat) value);
        }
      }
    }
    if (description.getTitle() != null) {
      builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle());
      builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle());
    }
    if (description.getSubtitle() != null) {
      builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle());
    }
    if (description.getDescription() != null) {
      builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
          description.getDescription());
    }
    if (description.getIconBitmap() != null) {
      builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, description.getIconBitmap());
    }
    if (description.getIconUri() != null) {
      builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
          description.getIconUri().toString());
    }
    if (description.getMediaId() != null) {
      builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId());
    }
  }

  /**
   * This stub offers only play, pause, stop, seek, fast-forward, rewind and the navigator's skip
   * actions. ExoPlayer's MediaSessionConnector also offers repeat and shuffle modes, and
   * ComponentListener here does not handle them, so a session request to change either does
   * nothing.
   */
  private long getActions(Player player) {
    long actions = BASE_ACTIONS;
    if (player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
      actions |= PlaybackStateCompat.ACTION_SEEK_TO;
    }
    if (player.isCommandAvailable(Player.COMMAND_SEEK_FORWARD)) {
      actions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
    }
    if (player.isCommandAvailable(Player.COMMAND_SEEK_BACK)) {
      actions |= PlaybackStateCompat.ACTION_REWIND;
    }
    if (queueNavigator != null) {
      actions |= queueNavigator.getSupportedQueueNavigatorActions(player)
          & (PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
          | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM);
    }
    return actions;
  }

  private static int toSessionState(int playbackState, boolean playWhenReady) {
    switch (playbackState) {
      case Player.STATE_BUFFERING:
        return playWhenReady ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
      case Player.STATE_READY:
        return playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
      case Player.STATE_ENDED:
        return PlaybackStateCompat.STATE_STOPPED;
      case Player.STATE_IDLE:
      default:
        return PlaybackStateCompat.STATE_NONE;
    }
  }

  private final class ComponentListener extends MediaSessionCompat.Callback
      implements Player.Listener {

    // Player.Listener

    @Override
    public void onEvents(Player player, Player.Events events) {
      boolean invalidateMetadata = false;
      if (events.contains(Player.EVENT_TIMELINE_CHANGED)) {
        if (queueNavigator != null) {
          queueNavigator.onTimelineChanged(player);
        }
        invalidateMetadata = true;
      }
      if (events.contains(Player.EVENT_POSITION_DISCONTINUITY)
          || events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
        if (queueNavigator != null) {
          queueNavigator.onCurrentMediaItemIndexChanged(player);
        }
        invalidateMetadata = true;
      }
      if (events.contains(Player.EVENT_MEDIA_METADATA_CHANGED)) {
        invalidateMetadata = true;
      }
      invalidateMediaSessionPlaybackState();
      if (invalidateMetadata) {
        invalidateMediaSessionMetadata();
      }
    }

    // MediaSessionCompat.Callback

    @Override
    public void onPlay() {
      Player player = MediaSessionConnector.this.player;
      if (player == null) {
        return;
      }
      // An idle player is always prepared directly. ExoPlayer's MediaSessionConnector hands this
      // step to a PlaybackPreparer when one is set, and this stub has no way to set one.
      if (player.getPlaybackState() == Player.STATE_IDLE) {
        player.prepare();
      } else if (player.getPlaybackState() == Player.STATE_ENDED) {
        player.seekToDefaultPosition(player.getCurrentMediaItemIndex());
      }
      player.play();
    }

    @Override
    public void onPause() {
      if (player != null) {
        player.pause();
      }
    }

    @Override
    public void onStop() {
      if (player != null) {
        player.stop();
      }
    }

    @Override
    public void onSeekTo(long positionMs) {
      if (player != null && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
        player.seekTo(player.getCurrentMediaItemIndex(), positionMs);
      }
    }

    @Override
    public void onFastForward() {
      if (player != null && player.isCommandAvailable(Player.COMMAND_SEEK_FORWARD)) {
        player.seekForward();
      }
    }

    @Override
    public void onRewind() {
      if (player != null && player.isCommandAvailable(Player.COMMAND_SEEK_BACK)) {
        player.seekBack();
      }
    }

    @Override
    public void onSkipToNext() {
      if (player != null && queueNavigator != null) {
        queueNavigator.onSkipToNext(player);
      }
    }

    @Override
    public void onSkipToPrevious() {
      if (player != null && queueNavigator != null) {
        queueNavigator.onSkipToPrevious(player);
      }
    }

    @Override
    public void onSkipToQueueItem(long id) {
      if (player != null && queueNavigator != null) {
        queueNavigator.onSkipToQueueItem(player, id);
      }
    }
  }
}
