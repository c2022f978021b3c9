/*
 * Loads seek-preview thumbnails for an HLS playlist whose segments are WebVTT files, each listing
 * cues that point at regions of sprite images. getImage walks the current playlist to find the
 * segment and cue for a seek time, and returns a cropped bitmap if one is cached; otherwise it
 * posts a VTT or image request message and returns null. Every queue, loader and cache change runs
 * in handleMessage on the handler's looper. One VTT loader and two image loaders each fetch one
 * item at a time from shared FIFO queues. Each finished load posts a message back, which starts
 * the next queued load and then decodes the VTT into the LRU cache or crops the image into its
 * cues.
 */
package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.media3.common.C;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * VTT thumbnail loader
 */
public class VttThumbnailLoader extends Handler {

  protected static final String TAG = VttThumbnailLoader.class.getSimpleName();
  /**
   * When true, image load times are recorded in imageLoadStats and logged on each playlist
   * refresh; when false imageLoadStats stays null.
   */
  protected static final boolean DEBUG_DETAIL = false;

  private final DataSource.Factory dataSourceFactory;
  private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;

  /**
   * Keyed by a segment's relative VTT url; each value holds that VTT's decoded cues and, once
   * images arrive, their cropped bitmaps.
   */
  private final ThumbnailCache thumbnailCache;
  /**
   * FIFO of pending VTT fetches; the playlist-refresh handler also reads its head to drop one
   * stale entry.
   */
  private final Queue<LoadInfo> vttLoadQueue;
  private final Queue<LoadInfo> imageLoadQueue;
  private final LoadTimeStats imageLoadStats;

  /**
   * Both image loaders drain the single imageLoadQueue, so up to two sprite downloads run at once.
   */
  private static final int MAX_IMG_LOADER_COUNT = 2;
  private static final int MAX_CACHE_THUMBNAIL_MINUTE = 128;
  /**
   * Queued VTT entries whose segment starts more than this before the new playlist start are
   * dropped on refresh.
   */
  private static final long DELAY_REMOVE_FROM_CACHE_TIME_US = 30_000_000L; // 30s
  private static final int MSG_PLAYLIST_REFRESHED = 1;
  /**
   * The REQUEST messages are also posted by a loader after a failed load, which puts the item back
   * in its queue for another try.
   */
  private static final int MSG_VTT_REQUEST = 2;
  private static final int MSG_VTT_LOADED = 3;
  private static final int MSG_IMG_REQUEST = 4;
  private static final int MSG_IMG_LOADED = 5;

  private final DataLoader vttLoader;
  private final DataLoader[] imageLoaders;

  /**
   * Replaced only by playlistRefreshedInternal on the handler thread; getImage reads it once into
   * a local so one call sees a single playlist.
   */
  private HlsMediaPlaylist mediaPlaylist;

  public VttThumbnailLoader(HlsMediaPlaylist playlist, Looper looper,
      DataSource.Factory dataSourceFactory, LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
    super(looper);

    this.dataSourceFactory = dataSourceFactory;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    int segmentCount = playlist.segments.size();

    vttLoadQueue = new LinkedList<>();
    imageLoadQueue = new LinkedList<>();
    // Index 0 keeps the bare name "VTT"; image loaders get indexes from 1, which gives the names
    // "IMG1" and "IMG2".
    vttLoader = new VttLoader(0, vttLoadQueue);

    imageLoaders = new DataLoader[MAX_IMG_LOADER_COUNT];
    for (int i = 0; i < imageLoaders.length; i++) {
      imageLoaders[i] = new ImageLoader(i + 1, imageLoadQueue);
    }

    // Cache capacity is one entry per segment plus three, capped: 10 segments give 13 entries and
    // 200 segments give 128.
    thumbnailCache = new ThumbnailCache(Math.min(segmentCount + 3, MAX_CACHE_THUMBNAIL_MINUTE));
    if (DEBUG_DETAIL) {
      imageLoadStats = new LoadTimeStats(segmentCount);
    } else {
      imageLoadStats = null;
    }

    // This only posts a message, so getImage returns null until the handler has processed the
    // first playlist.
    onPlaylistRefreshed(playlist);
  }

  /**
   * Stops all loader threads and drops queued work and every cached cue list and bitmap.
   */
  public void release() {
    vttLoader.release();
    vttLoadQueue.clear();

    for (DataLoader dataLoader : this.imageLoaders) {
      dataLoader.release();
    }
    imageLoadQueue.clear();

    thumbnailCache.evictAll();
  }

  /**
   * The newer-than check compares against the playlist already applied on the handler thread; the
   * swap itself happens later in handleMessage.
   */
  public void onPlaylistRefreshed(HlsMediaPlaylist playlist) {
    if (Assertions.checkNotNull(playlist).isNewerThan(mediaPlaylist)
        && playlist.segments.size() > 0) {
      obtainMessage(MSG_PLAYLIST_REFRESHED, playlist).sendToTarget();
    }
  }

  /**
   * Returns null whenever the thumbnail is not ready, after posting whatever load is missing, so
   * callers are expected to ask again. Segment end times are summed until one passes the seek
   * time. Example: start 0 and three 10 s segments, seek 25 000 ms gives 25 000 000 µs; end times
   * 10, 20 and 30 s select the third, and the offset inside it is 25 − (30 − 10) = 5 s. A time
   * past the last segment matches nothing and returns null without a request.
   */
  @Nullable
  public Bitmap getImage(long seekPositionMs) {
    HlsMediaPlaylist localPlaylist = mediaPlaylist;
    if (localPlaylist == null) {
      return null;
    }

    long timeUs = Util.msToUs(seekPositionMs);
    long startTimeUs = localPlaylist.startTimeUs;
    for (HlsMediaPlaylist.Segment seg : localPlaylist.segments) {
      startTimeUs += seg.durationUs;
      if (timeUs < startTimeUs) {
        String relativeVttPath = seg.url;
        ThumbnailInfo thumbnailInfo = thumbnailCache.get(relativeVttPath);
        if (thumbnailInfo == null) { // vtt not yet downloaded
          String absoluteVttPath = UriUtil.resolveToUri(localPlaylist.baseUri, relativeVttPath)
              .toString();
          obtainMessage(MSG_VTT_REQUEST,
              new VttInfo(startTimeUs, seg.durationUs, relativeVttPath, absoluteVttPath))
              .sendToTarget();
          break;
        }
        VttThumbnailCueInfo vttCue = getThumbnail(timeUs - (startTimeUs - seg.durationUs),
            thumbnailInfo);
        if (vttCue == null) { // vtt content problem
          break;
        }
        if (vttCue.bitmap != null) {
          return vttCue.bitmap;
        }
        String relativeImgPath = vttCue.path;
        // The image location is built from the VTT file's absolute URL, which is passed with the
        // cue's image path to VttThumbnailUtil.buildImageUrl.
        String absoluteImgPath = UriUtil.resolveToUri(localPlaylist.baseUri, relativeVttPath)
            .toString();
        absoluteImgPath = VttThumbnailUtil.buildImageUrl(absoluteImgPath, relativeImgPath);
        obtainMessage(MSG_IMG_REQUEST,
            new ImageInfo(relativeVttPath, relativeImgPath, absoluteImgPath))
            .sendToTarget();
        break;
      }
    }
    return null;
  }

  /**
   * After a load completes, the next queued load starts before the result is decoded, so the
   * network stays busy during decoding. Any exception is logged and swallowed, so one bad message
   * does not stop later ones.
   */
  @Override
  public void handleMessage(Message msg) {
    try {
      switch (msg.what) {
        case MSG_PLAYLIST_REFRESHED:
          playlistRefreshedInternal((HlsMediaPlaylist) msg.obj);
          continueLoadVttInternal();
          break;
        case MSG_VTT_REQUEST:
          LoadInfo vttInfo = (LoadInfo) msg.obj;
          if (!isVttLoading(vttInfo.getPath())) {
            enqueueInternal(vttInfo, vttLoadQueue);
          }
          continueLoadVttInternal();
          break;
        case MSG_VTT_LOADED:
          continueLoadVttInternal();
          updateVttInternal((DataLoadable) msg.obj);
          break;
        case MSG_IMG_REQUEST:
          LoadInfo imgInfo = (LoadInfo) msg.obj;
          if (!isImageLoading(imgInfo.getPath())) {
            enqueueInternal(imgInfo, imageLoadQueue);
          }
          continueLoadImageInternal();
          break;
        case MSG_IMG_LOADED:
          continueLoadImageInternal();
          updateImageInternal((DataLoadable) msg.obj);
          break;
        default:
          break;
      }
    } catch (Exception ex) {
      Log.e(TAG, "Handle message error.", ex);
    }
  }

  /**
   * Applies a new playlist and queues VTT fetches only for segments the previous playlist did not
   * cover.
   */
  private void playlistRefreshedInternal(HlsMediaPlaylist playlist) {
    HlsMediaPlaylist localPlaylist = mediaPlaylist;
    if (playlist == localPlaylist) {
      return;
    }
    mediaPlaylist = playlist;
    long startTimeUs = playlist.startTimeUs;

    // Only the queue head is checked, so at most one stale entry and its cache entry go per
    // refresh; the cast holds because only VttInfo objects enter this queue.
    VttInfo oldest = (VttInfo) vttLoadQueue.peek();
    if (oldest != null && oldest.startTimeUs < (startTimeUs - DELAY_REMOVE_FROM_CACHE_TIME_US)) {
      vttLoadQueue.poll();
      thumbnailCache.remove(oldest.vttPath);
    }

    int playlistSize = playlist.segments.size();
    // Counts how many leading segments of the new playlist were already in the old one. Example:
    // an old playlist at media sequence 100 with 5 segments covers 100–104; new sequence 102 gives
    // 5 + 100 − 102 = 3, so indexes 0–2 are skipped and index 3 onward is queued. For the first
    // playlist it stays 0 and every segment is queued.
    int lastIndex = 0;
    if (localPlaylist != null) {
      lastIndex = (int)
          (localPlaylist.segments.size() + localPlaylist.mediaSequence - playlist.mediaSequence);
    }

    for (int i = 0; i < playlistSize; i++) {
      HlsMediaPlaylist.Segment trunk = playlist.segments.get(i);
      startTimeUs += trunk.durationUs;
      if (i >= lastIndex) {
        String relativeVttPath = trunk.url;
        String absoluteVttPath = UriUtil.resolveToUri(mediaPlaylist.baseUri, relativeVttPath)
            .toString();
        // Added with offer rather than enqueueInternal, so no duplicate check happens here;
        // startTimeUs is the segment's end time at this point.
        vttLoadQueue
            .offer(new VttInfo(startTimeUs, trunk.durationUs, relativeVttPath, absoluteVttPath));
      }
    }
    if (imageLoadStats != null) {
      Log.d(TAG, "STATS load time, " + imageLoadStats.stats());
    }
  }

  /**
   * Only checks the in-flight load; duplicates that are still queued are handled by
   * enqueueInternal.
   */
  private boolean isVttLoading(String mediaPath) {
    return vttLoader.isLoading(mediaPath);
  }

  private boolean isImageLoading(String mediaPath) {
    boolean stop = false;
    for (DataLoader loader : imageLoaders) {
      stop = stop || loader.isLoading(mediaPath);
    }
    return stop;
  }

  /**
   * If the queue already holds the same path with the same URL, the new info is dropped and the
   * old one keeps its place and error count. If the URL differs, the old one is removed and the
   * new one goes to the tail. Only the first entry with a matching path is examined.
   */
  private void enqueueInternal(LoadInfo info, Queue<LoadInfo> loadQueue) {
    for (Iterator<LoadInfo> iterator = loadQueue.iterator(); iterator.hasNext(); ) {
      LoadInfo exists = iterator.next();
      if (exists.getPath().equals(info.getPath())) {
        if (exists.getLoadUrl().equals(info.getLoadUrl())) {
          return;
        } else {
          iterator.remove();
          break;
        }
      }
    }
    loadQueue.offer(info);
  }

  private void updateVttInternal(DataLoadable data) {
    VttInfo vttInfo = (VttInfo) data.loadInfo;
    byte[] vttContent = Assertions.checkNotNull(data.loadData);
    VttThumbnailDecoder decoder = new VttThumbnailDecoder();
    // If decoding fails, an empty cue list is still cached, so the segment is not fetched again
    // while that entry stays in the cache, and getThumbnail returns null for it.
    List<VttThumbnailCueInfo> vttCues = Collections.emptyList();
    try {
      vttCues = decoder.decode(vttContent);
    } catch (Exception ex) {
      Log.e(TAG, "VTT decode error.", ex);
    }
    thumbnailCache.put(vttInfo.getPath(), new ThumbnailInfo(vttCues));
    if (imageLoadStats != null) {
      getImage(vttInfo.startTimeUs);
    }
  }

  private void updateImageInternal(DataLoadable data) {
    ImageInfo imgInfo = (ImageInfo) data.loadInfo;
    byte[] imgContent = Assertions.checkNotNull(data.loadData);
    // If the VTT entry was evicted while the image downloaded, the image is discarded.
    ThumbnailInfo thumbInfo = thumbnailCache.get(imgInfo.vttPath);
    if (thumbInfo == null) {
      return;
    }
    try {
      // decodeByteArray returns null for bytes it cannot decode, and onImageLoaded ignores a null
      // source.
      Bitmap srcBitmap = BitmapFactory.decodeByteArray(imgContent, 0, imgContent.length);
      thumbInfo.onImageLoaded(imgInfo.imagePath, srcBitmap);
    } catch (Exception ex) {
      Log.e(TAG, "Create source bitmap error.", ex);
    }
  }

  /**
   * continueLoad does nothing while the loader is busy or its queue is empty, so calling it after
   * every message is harmless.
   */
  private void continueLoadVttInternal() {
    vttLoader.continueLoad();
  }

  private void continueLoadImageInternal() {
    for (DataLoader loader : imageLoaders) {
      loader.continueLoad();
    }
  }

  /**
   * Returns the first cue whose end time is after the offset, which relies on cues being in time
   * order. Example: cues ending at 2, 4 and 6 s with offset 5 s give the third cue; offset 7 s
   * falls past all of them and also gives the last. An empty list gives null.
   */
  @Nullable
  private VttThumbnailCueInfo getThumbnail(long timeInCueUs, ThumbnailInfo thumbInfo) {
    for (VttThumbnailCueInfo vttCue : thumbInfo.vttCues) {
      if (timeInCueUs < vttCue.endTimeUs) {
        return vttCue;
      }
    }
    int size = thumbInfo.vttCues.size();
    if (size < 1) {
      return null;
    }
    return thumbInfo.vttCues.get(size - 1);
  }

  /**
   * sizeOf is not overridden, so each entry counts as one and maxSize is an entry count.
   */
  private static final class ThumbnailCache extends LruCache<String, ThumbnailInfo> {

    ThumbnailCache(int maxSize) {
      super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, ThumbnailInfo oldValue,
        ThumbnailInfo newValue) {
    }
  }

  /**
   * Several cues usually share one sprite image, so one image load can fill the bitmaps of many
   * cues.
   */
  private static final class ThumbnailInfo {

    private final List<VttThumbnailCueInfo> vttCues;
    /**
     * Set once every cue has a bitmap; after that, further image deliveries are ignored.
     */
    private boolean prepared;

    public ThumbnailInfo(List<VttThumbnailCueInfo> vttCues) {
      // The wrapper blocks changes to the list, but the cue objects inside still get their bitmap
      // field written later.
      this.vttCues = Collections.unmodifiableList(vttCues);
      this.prepared = false;
    }

    public void onImageLoaded(String imagePath, Bitmap srcBitmap) {
      if (prepared || srcBitmap == null) {
        return;
      }

      boolean allCreated = true;
      for (VttThumbnailCueInfo vttCue : vttCues) {
        if (imagePath.equals(vttCue.path)) {
          try {
            // A region outside the source bounds throws; that cue stays without a bitmap, prepared
            // stays false, and a later getImage requests the image again.
            vttCue.bitmap = Bitmap.createBitmap(srcBitmap, vttCue.x, vttCue.y, vttCue.width, vttCue.height);
          } catch (Exception ex) {
            Log.e(TAG, "Create subset bitmap error.", ex);
          }
        }
        allCreated = allCreated && vttCue.bitmap != null;
      }

      if (allCreated) {
        prepared = true;
      }
    }
  }

  /**
   * Each loader owns one DataSource and one Loader thread and runs at most one load, tracked in
   * loading. Since continueLoad is called only from handleMessage, Loader delivers the callbacks
   * on this handler's looper.
   */
  private abstract class DataLoader implements Loader.Callback<DataLoadable> {

    final String name;
    final Queue<LoadInfo> loadQueue;
    final DataSource dataSource;
    final Loader loader;

    LoadInfo loading;

    public DataLoader(int index, String name, Queue<LoadInfo> loadQueue) {
      if (index > 0) {
        name += index;
      }
      this.name = name;
      this.loadQueue = loadQueue;
      dataSource = dataSourceFactory.createDataSource();
      loader = new Loader("Thumbnail" + name + "Loader");
    }

    /**
     * true maps to the LOADED message carrying the result; false maps to the REQUEST message,
     * which re-queues the failed info.
     */
    abstract int getMessageType(boolean success);

    public final void release() {
      loader.release();
    }

    public final boolean isLoading(String path) {
      return loading != null && loading.getPath().equals(path);
    }

    public final void continueLoad() {
      LoadInfo data = null;
      // A new item is taken only when idle, so the DataSource is never shared by two loads.
      if (loading == null && !loader.isLoading()) {
        data = loadQueue.poll();
      }
      if (data == null) {
        return;
      }
      loading = data;
      // The retry count passed here is never used by Loader, because onLoadError returns
      // DONT_RETRY; retries go through the queue instead.
      loader.startLoading(new DataLoadable(loading, dataSource), this,
          loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA));
    }

    @Override
    public final void onLoadCompleted(DataLoadable loadable, long elapsedRealtimeMs,
        long loadDurationMs) {
      // Cleared before posting so the LOADED handler's continueLoad can start the next item.
      loading = null;
      obtainMessage(getMessageType(true), loadable).sendToTarget();
      if (Log.getLogLevel() == Log.LOG_LEVEL_ALL) {
        Log.d(TAG,
            String.format("%s loadCompleted [%.3f kb, %.3f s, queue %d], url %s",
                name, loadable.loadData.length / 1000F, loadDurationMs / 1000F,
                loadQueue.size(), loadable.loadInfo.getLoadUrl()));
      }
      // The name prefix limits the stats to image loaders.
      if (imageLoadStats != null && name.startsWith("IMG")) {
        imageLoadStats.onDataLoad(loadDurationMs);
      }
    }

    @Override
    public final void onLoadCanceled(DataLoadable loadable, long elapsedRealtimeMs,
        long loadDurationMs, boolean released) {
    }

    @Override
    public final Loader.LoadErrorAction onLoadError(DataLoadable loadable, long elapsedRealtimeMs,
        long loadDurationMs, IOException error, int errorCount) {
      loading = null;
      LoadInfo data = loadable.loadInfo;
      // errorCount lives on the LoadInfo, so it counts attempts across re-queues. Example: with a
      // minimum retry count of 3, the first and second errors retry (1 < 3, 2 < 3) and the third
      // stops (3 < 3 is false). A later getImage call creates a fresh info with a count of zero.
      boolean keepLoading =
          ++data.errorCount
              < loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA);
      if (keepLoading) {
        obtainMessage(getMessageType(false), data).sendToTarget();
      }
      Log.w(TAG,
          String.format("%s loadError [%.3f s], will %s, url %s",
              name, loadDurationMs / 1000F, (keepLoading ? "retry" : "stop"),
              loadable.loadInfo.getLoadUrl()), error);
      return Loader.DONT_RETRY;
    }
  }

  /**
   * Collects image load durations. The start of the run is estimated as the first completion time
   * minus its duration, and the total wall time is logged once when the count reaches vttCount.
   */
  private static final class LoadTimeStats {

    private final int vttCount;
    private int count;
    private long minMs;
    private long maxMs;
    private long totalMs;
    private long startTimeMs;
    private String totalSpendTime;

    public LoadTimeStats(int count) {
      this.vttCount = count;
    }

    public final void onDataLoad(long costTimeMs) {
      if (count == 0 && startTimeMs == 0) {
        startTimeMs = SystemClock.elapsedRealtime() - costTimeMs;
      } else if (count == vttCount && totalSpendTime == null) {
        long costMs = (SystemClock.elapsedRealtime() - startTimeMs);
        totalSpendTime = String.format("%.3f s", (costMs / 1000F));
        Log.d(TAG, "STATS load time, " + stats());
      }

      count++;
      // A min of zero means unset. Example: durations 100, 300 and 200 ms give min 100, max 300
      // and average 200.
      if (costTimeMs < minMs || minMs == 0) {
        minMs = costTimeMs;
      }
      if (costTimeMs > maxMs) {
        maxMs = costTimeMs;
      }
      totalMs += costTimeMs;
    }

    /**
     * Returns "-" before any load; the average uses integer division.
     */
    public final String stats() {
      if (count == 0) {
        return "-";
      }
      return String
          .format("total %s, [count %d, avg-min-max %d-%d-%d ms]",
              totalSpendTime != null ? totalSpendTime : "-",
              count, totalMs / count, minMs, maxMs);
    }
  }

  private final class VttLoader extends DataLoader {

    public VttLoader(int index, Queue<LoadInfo> loadQueue) {
      super(index, "VTT", loadQueue);
    }

    @Override
    int getMessageType(boolean success) {
      return success ? MSG_VTT_LOADED : MSG_VTT_REQUEST;
    }
  }

  private final class ImageLoader extends DataLoader {

    public ImageLoader(int index, Queue<LoadInfo> loadQueue) {
      super(index, "IMG", loadQueue);
    }

    @Override
    int getMessageType(boolean success) {
      return success ? MSG_IMG_LOADED : MSG_IMG_REQUEST;
    }
  }

  /**
   * Reads one whole response into memory using the owning loader's DataSource.
   */
  private static final class DataLoadable implements Loader.Loadable {

    private static final int INITIAL_IMG_READ_SIZE = 0x1000; // 4K

    private final LoadInfo loadInfo;
    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private byte[] loadData;

    public DataLoadable(LoadInfo loadInfo, DataSource dataSource) {
      this.loadInfo = loadInfo;
      this.dataSource = dataSource;

      dataSpec = new DataSpec.Builder()
          .setUri(loadInfo.getLoadUrl())
          .setFlags(DataSpec.FLAG_ALLOW_GZIP)
          .build();
    }

    /**
     * Does nothing, so a started load runs until it finishes or fails.
     */
    @Override
    public void cancelLoad() {
    }

    /**
     * The buffer starts at 4 KiB, doubles when full and is trimmed at the end. Example: a 10
     * 000-byte body fills 4096, grows to 8192, fills, grows to 16384, reads the last 1808 bytes
     * and is trimmed to 10 000. An empty body yields an empty array.
     */
    @Override
    public void load() throws IOException {
      try {
        dataSource.open(dataSpec);
        int totalRead = 0;
        int bytesRead = 0;
        while (bytesRead != C.RESULT_END_OF_INPUT) {
          totalRead += bytesRead;
          if (loadData == null) {
            loadData = new byte[INITIAL_IMG_READ_SIZE];
          } else if (totalRead == loadData.length) {
            loadData = Arrays.copyOf(loadData, loadData.length * 2);
          }
          bytesRead = dataSource
              .read(loadData, totalRead, loadData.length - totalRead);
        }
        loadData = Arrays.copyOf(loadData, totalRead);
      } finally {
        // Closing in finally frees the shared DataSource for the loader's next item even when a
        // read throws.
        DataSourceUtil.closeQuietly(dataSource);
      }
    }
  }

  /**
   * getPath is the key for duplicate checks and the cache; getLoadUrl is the absolute address that
   * is fetched.
   */
  private static abstract class LoadInfo {

    int errorCount;

    abstract String getPath();

    abstract String getLoadUrl();
  }

  private final static class VttInfo extends LoadInfo {

    private final long startTimeUs;
    private final long durationUs;
    private final String vttPath;
    private final String vttUrl;

    /**
     * Receives the segment's end time and stores its start: an end of 30 s with a 10 s duration
     * stores 20 s.
     */
    public VttInfo(long startTimeUs, long durationUs, String vttPath, String vttUrl) {
      this.startTimeUs = startTimeUs - durationUs;
      this.durationUs = durationUs;
      this.vttPath = vttPath;
      this.vttUrl = vttUrl;
    }

    @Override
    public String getPath() {
      return vttPath;
    }

    @Override
    public String getLoadUrl() {
      return vttUrl;
    }
  }

  private final static class ImageInfo extends LoadInfo {

    /**
     * Relative VTT path used to find the cache entry whose cues this image is cropped into.
     */
    private final String vttPath;
    private final String imagePath;
    private final String imageUrl;

    public ImageInfo(String vttPath, String imgPath, String imgUrl) {
      this.vttPath = vttPath;
      this.imagePath = imgPath;
      this.imageUrl = imgUrl;
    }

    @Override
    public String getPath() {
      return imagePath;
    }

    @Override
    public String getLoadUrl() {
      return imageUrl;
    }
  }
}
