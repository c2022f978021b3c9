/*
 * A layout that inflates its own binding with three video tiles, a nested constraint layout and a
 * label, and exposes these through getters so outside code can attach listeners or focus rules.
 * Callers pass tile data to setVideoTiles, which shows one tile per array entry up to three and
 * hides the rest, and set the label text separately.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alletec.doris.ui.databinding.MoreVideosViewBinding;
import com.alletec.doris.ui.entity.VideoTile;

/**
 * View with 3 video tiles and "More videos" button
 */
@Deprecated
public class MoreVideosView extends ConstraintLayout {

    /**
     * Created once in the constructor chain and read by every getter and setter afterwards.
     */
    private MoreVideosViewBinding binding;

    public MoreVideosView(@NonNull Context context) {
        this(context, null);
    }

    public MoreVideosView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreVideosView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The shorter constructors all delegate here, so the binding is inflated and attached to this
     * view whichever constructor the inflater calls.
     */
    public MoreVideosView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        binding = MoreVideosViewBinding.inflate(LayoutInflater.from(context), this, true);
        // Descendants get focus first; this view takes focus itself only when no child accepts it.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    public VideoTileView getVideoTile1() {
        return binding.videoTile1;
    }

    public VideoTileView getVideoTile2() {
        return binding.videoTile2;
    }

    public VideoTileView getVideoTile3() {
        return binding.videoTile3;
    }

    public ConstraintLayout getMoreVideosConstraintLayout() {
        return  binding.moreVideosConstraintLayout;
    }

    /**
     * The array must not be null, since its length is read at once. Entries past the third are
     * ignored: with five tiles, only indices 0 to 2 are shown. Hidden tiles keep the data they had
     * before, because setVideoTile is not called on them.
     */
    public void setVideoTiles(VideoTile[] videoTiles) {
        int videoTilesLength = videoTiles.length;
        switch (videoTilesLength) {
            case 0:
                binding.videoTile1.setVisibility(GONE);
                binding.videoTile2.setVisibility(GONE);
                binding.videoTile3.setVisibility(GONE);
                break;
            case 1:
                binding.videoTile1.setVisibility(VISIBLE);
                binding.videoTile2.setVisibility(GONE);
                binding.videoTile3.setVisibility(GONE);
                binding.videoTile1.setVideoTile(videoTiles[0]);
                break;
            case 2:
                binding.videoTile1.setVisibility(VISIBLE);
                binding.videoTile2.setVisibility(VISIBLE);
                binding.videoTile3.setVisibility(GONE);
                binding.videoTile1.setVideoTile(videoTiles[0]);
                binding.videoTile2.setVideoTile(videoTiles[1]);
                break;
            default:
                binding.videoTile1.setVisibility(VISIBLE);
                binding.videoTile2.setVisibility(VISIBLE);
                binding.videoTile3.setVisibility(VISIBLE);
                binding.videoTile1.setVideoTile(videoTiles[0]);
                binding.videoTile2.setVideoTile(videoTiles[1]);
                binding.videoTile3.setVideoTile(videoTiles[2]);
                break;
        }
    }

    public void setMoreVideosButtonLabel(String label) {
        binding.moreVideosTextView.setText(label);
    }
}
