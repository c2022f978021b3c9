/*
 * Stand-in for androidx.media3.exoplayer.ima.ImaAdsLoader of media3's IMA extension
 * (media3-exoplayer-ima is not served). Written from com.alletec.doris.ext.imacsai.ExoDorisImaCsaiPlayer.
 * A media3 AdsLoader that requests no ads: each ads media source it is started for gets an ad
 * playback state with no ad groups, so the content plays on its own. The IMA listeners handed to
 * the builder are kept and get no events.
 */
package androidx.media3.exoplayer.ima;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {

  /** Builds an {@link ImaAdsLoader}. */
  public static final class Builder {

    private final Context context;
    @Nullable private AdEvent.AdEventListener adEventListener;
    @Nullable private AdErrorEvent.AdErrorListener adErrorListener;

    public Builder(Context context) {
      this.context = context.getApplicationContext();
    }

    public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
      this.adEventListener = adEventListener;
      return this;
    }

    public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
      this.adErrorListener = adErrorListener;
      return this;
    }

    public ImaAdsLoader build() {
      return new ImaAdsLoader(context, adEventListener, adErrorListener);
    }
  }

  private final Context context;
  @Nullable private final AdEvent.AdEventListener adEventListener;
  @Nullable private final AdErrorEvent.AdErrorListener adErrorListener;
  @Nullable private Player player;
  private int[] supportedContentTypes = new int[0];

  private ImaAdsLoader(Context context, @Nullable AdEvent.AdEventListener adEventListener,
      @Nullable AdErrorEvent.AdErrorListener adErrorListener) {
    this.context = context;
    this.adEventListener = adEventListener;
    this.adErrorListener = adErrorListener;
  }

  @Override
  public void setPlayer(@Nullable Player player) {
    this.player = player;
  }

  @Override
  public void release() {
    player = null;
  }

  @Override
  public void setSupportedContentTypes(int... contentTypes) {
    supportedContentTypes = contentTypes.clone();
  }

  /** Answers the ads media source with an ad playback state that holds no ads. */
  @Override
  public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
      AdViewProvider adViewProvider, EventListener eventListener) {
    eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
  }

  @Override
  public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    // Nothing was requested.
  }

  @Override
  public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex,
      int adIndexInAdGroup) {
    // No ads are ever prepared.
  }

  @Override
  public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex,
      int adIndexInAdGroup, IOException exception) {
    // No ads are ever prepared.
  }
}
