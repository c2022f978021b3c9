/*
 * Renders one playlist entry as a thumbnail, title and duration inside an inflated layout, and
 * marks the selected entry with a thicker border padding. Every constructor inflates the layout
 * and caches the child views. bind, setSelected and the skip methods then work on those cached
 * views.
 */
package com.alletec.doris.custom.ui.view.components.playlist;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;

public class DorisPlaylistItemView extends RelativeLayout {
    private ImageView thumbnailImageView;
    private TextView  titleTextView;
    private TextView  durationTextView;
    private ImageView skipImageView;
    private ProgressBar skipProgressBar;
    private RelativeLayout rootLayout;

    public DorisPlaylistItemView(Context context) {
        super(context);
        init();
    }

    public DorisPlaylistItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DorisPlaylistItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating into this view attaches the layout's children here; the lookups below depend
        // on those ids existing in that layout.
        LayoutInflater.from(getContext()).inflate(R.layout.component_playlist_item, this);
        this.thumbnailImageView = findViewById(R.id.image_playlist_item);
        this.titleTextView = findViewById(R.id.text_playlist_item_title);
        this.durationTextView = findViewById(R.id.text_playlist_item_time);
        this.skipImageView = findViewById(R.id.image_skip);
        this.skipProgressBar = findViewById(R.id.progress_bar_skip);
        this.rootLayout = findViewById(R.id.root_layout);
    }

    /**
     * Bind model to the view
     *
     * @param playlistItem a playlist item
     */
    public void bind(final PlaylistItem playlistItem) {
        // A null item leaves whatever the view showed before unchanged, which matters when the
        // view is recycled.
        if (playlistItem == null) {
            return;
        }

        // Glide ties the load to this view's lifecycle and fades the image in once it is loaded.
        Glide.with(this)
                .load(playlistItem.getImageUri())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbnailImageView);

        titleTextView.setText(playlistItem.getTitle());
        // formatElapsedTime reads the value as seconds, so a duration of 125 shows as 02:05.
        durationTextView.setText(DateUtils.formatElapsedTime(playlistItem.getDuration()));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // The same padding is applied on all four sides; the selected dimension replaces the
        // normal one, and calling with false restores it.
        int padding = selected ? getResources().getDimensionPixelSize(R.dimen.playlist_selected_border_size) : getResources().getDimensionPixelSize(R.dimen.playlist_border_size);

        rootLayout.setPadding(padding, padding, padding, padding);
    }

    /**
     * Show the skip next button
     *
     * @param showProgress determines if the progress bar should also be visible
     */
    public void showSkipNext(final boolean showProgress) {
        // Makes this whole item visible; the progress bar is shown only when requested and is
        // otherwise left in its previous state.
        setVisibility(VISIBLE);
        if (showProgress) {
            skipProgressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Show the skip previous button
     */
    public void showSkipPrevious() {
        setVisibility(VISIBLE);
        skipProgressBar.setVisibility(GONE);
    }
}
