/*
 * A tile that shows a video thumbnail with a title and subtitle taken from a VideoTile. Every
 * instance shares one Picasso, built lazily by the first constructor with an OkHttp downloader.
 * setVideoTile sets the texts at once and starts an asynchronous thumbnail load. When the load
 * succeeds, the callback limits the title and subtitle widths to the width the thumbnail has at
 * the maximum height.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.util.Log;

import com.alletec.doris.ui.databinding.VideoTileViewBinding;
import com.alletec.doris.ui.entity.VideoTile;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

@Deprecated
public class VideoTileView extends ConstraintLayout {

    private static final String TAG = "VideoTileView";

    private static final int THUMBNAIL_IMAGE_VIEW_MAX_WIDTH = 500;
    private static final int THUMBNAIL_IMAGE_VIEW_MAX_HEIGHT = 200;

    private String currentThumbnailUrl = "";
    private Bitmap currentBitmap;
    private final Picasso picasso;
    /**
     * Created once under the class lock and reused by every later instance.
     */
    private static Picasso sharedPicasso;

    private VideoTileViewBinding binding;

    private VideoTile videoTile;
    private Callback imageLoadedCallback = new Callback() {
        @Override
        public void onSuccess() {

            // Scales the thumbnail's aspect ratio to the 200-pixel maximum height. Example: a
            // 1280x720 image gives 1.777 × 200 = 355, so both texts are capped at 355 pixels.
            int thumbnailImageViewWidth = (int) ((float)binding.thumbnailImageView.getDrawable().getIntrinsicWidth() / binding.thumbnailImageView.getDrawable().getIntrinsicHeight() * THUMBNAIL_IMAGE_VIEW_MAX_HEIGHT);
            binding.titleTextView.setMaxWidth(thumbnailImageViewWidth);
            binding.subtitleTextView.setMaxWidth(thumbnailImageViewWidth);

        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    };

    public VideoTileView(
          @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The class lock ensures only one Picasso is built. The application context keeps the
        // shared instance from holding on to the first view's context.
        synchronized (VideoTileView.class) {
            if (sharedPicasso == null) {
                // This client is built only once, for the shared Picasso.
                OkHttpClient client = createBuilderWithTrustManager().build();
                sharedPicasso = new Picasso.Builder(context.getApplicationContext())
                        .loggingEnabled(false)
                        .listener(
                                (picasso, uri, exception) -> {
                                    Log.e(TAG,
                                            "uri was {" + uri + "} and exception = " +
                                                    exception,
                                            exception);
                                })
                        .downloader(new OkHttp3Downloader(client))
                        .build();
            }
        }
        picasso = sharedPicasso;

        // Inflates the tile layout directly into this ConstraintLayout.
        binding = VideoTileViewBinding.inflate(LayoutInflater.from(context), this, true);
        // This view takes focus only if no child wants it.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        videoTile = null;

        binding.thumbnailImageView.setMaxWidth(THUMBNAIL_IMAGE_VIEW_MAX_WIDTH);
        binding.thumbnailImageView.setMaxHeight(THUMBNAIL_IMAGE_VIEW_MAX_HEIGHT);
    }

    public VideoTileView(@NonNull Context context) {
        this(context, null);
    }

    public VideoTileView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public VideoTileView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VideoTile getVideoTile() {
        return videoTile;
    }

    /**
     * videoTile must not be null, since getThumbnailUrl is called on it directly. The width limits
     * are applied later, when imageLoadedCallback succeeds.
     */
    public void setVideoTile(VideoTile videoTile) {
        this.videoTile = videoTile;

        String thumbnailUrl = videoTile.getThumbnailUrl();
        picasso.load(thumbnailUrl).into(binding.thumbnailImageView, imageLoadedCallback);

        binding.thumbnailImageView.getMeasuredWidth();

        binding.titleTextView.setText(videoTile.getTitle());
        binding.subtitleTextView.setText(videoTile.getSubtitle());

    }

    // Relies on the platform's default certificate and hostname verification.
    private OkHttpClient.Builder createBuilderWithTrustManager() {
        return new OkHttpClient.Builder();
    }
}
