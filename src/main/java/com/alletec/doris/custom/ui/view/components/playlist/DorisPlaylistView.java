/*
 * Hosts the playlist as a horizontally scrolling list inside a bottom sheet and reports sheet and
 * selection events through an Output. init builds the adapter from the view model's playlist and
 * scrolls to the head item. The bottom-sheet behavior is obtained only once the view is attached
 * to a window, and the callback registered then turns state changes and slides into Output calls.
 * Until attachment, collapse and setPeekHeight do nothing and isExpanded reports false. setOutput
 * hands the same Output to the adapter so that item clicks reach it too.
 */
package com.alletec.doris.custom.ui.view.components.playlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.components.playlist.bottomsheet.DorisBottomSheetBehavior;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

public class DorisPlaylistView extends BaseView {
    private RecyclerView               recyclerView;
    private PlaylistAdapter            adapter;
    private DorisBottomSheetBehavior<RelativeLayout> behavior;
    private Output                     output;

    public DorisPlaylistView(final ViewGroup parent, final MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_playlist, this);

        recyclerView = findViewById(R.id.recycler_view_playlist);

        final Playlist         playlist  = viewModel.relatedVideosViewModel.playlist;
        // Without a playlist the list starts empty, and -1 marks that no item is selected or
        // scrolled to.
        final List<PlaylistItem> data      = playlist != null ? playlist.getData() : new ArrayList<>();
        final int                headIndex = playlist != null ? playlist.getHeadIndex() : -1;

        adapter = new PlaylistAdapter(data, headIndex);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.addItemDecoration(new DorisPlaylistItemDecoration(getResources().getDimensionPixelSize(R.dimen.playlist_item_decoration_space_width)));

        // scrollToPosition only brings the head item into view; the adapter highlights it
        // separately by comparing positions with the same index.
        if (headIndex != -1) {
            recyclerView.scrollToPosition(headIndex);
        }
    }

    /**
     * Kept in a field so that the same instance can be removed on detach.
     */
    private final BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
        // Remembers the last offset so onSlide can tell which way the sheet is moving.
        private float previousSlideOffset = 0;

        @Override
        public void onStateChanged(@NonNull final View view, final int state) {
            if (output == null) {
                return;
            }

            // Only the collapsed and dragging states are forwarded; other states such as expanded
            // or settling are ignored.
            switch (state) {
                case BottomSheetBehavior.STATE_COLLAPSED:
                    output.onCollapsed();
                    break;
                case BottomSheetBehavior.STATE_DRAGGING:
                    output.onDragging();
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull final View view, final float slideOffset) {
            if (output == null) {
                return;
            }

            // Direction is 1 when the offset grows or stays equal and -1 when it shrinks. For
            // example, 0.2 then 0.5 gives 1, and 0.5 then 0.3 gives -1. The first slide is
            // compared with 0.
            final int direction = (slideOffset - previousSlideOffset) >= 0 ? 1 : -1;

            previousSlideOffset = slideOffset;

            output.onSlide(slideOffset, direction);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Obtained here rather than in init, so behavior stays null until attach and the null
        // checks below cover earlier calls; the sheet is kept non-hideable.
        behavior = DorisBottomSheetBehavior.from(this);
        behavior.setHideable(false);
        behavior.addBottomSheetCallback(callback);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removing the callback stops a detached view from still receiving sheet events;
        // re-attaching registers it again.
        behavior.removeBottomSheetCallback(callback);
    }

    /**
     * Set list padding
     *
     * @param left   left padding
     * @param top    top padding
     * @param right  right padding
     * @param bottom bottom padding
     */
    public void setListPadding(final int left, final int top, final int right, final int bottom) {
        recyclerView.setPadding(
                left,
                top,
                right,
                bottom
        );
    }

    /**
     * Set output callback
     *
     * @param output callback for playlist view
     */
    public void setOutput(final Output output) {
        // Requires init to have created the adapter first.
        this.output = output;
        this.adapter.setOutput(output);
    }

    /**
     * Collapse playlist if is expanded
     */
    public void collapse() {
        if (behavior == null) {
            return;
        }

        // Only an expanded sheet is collapsed; other states, such as dragging, are left alone.
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public boolean isExpanded() {
        if (behavior == null) {
            return false;
        }
        // Any state other than hidden or collapsed counts as expanded, so dragging, settling and
        // half-expanded sheets all return true.
        return behavior.getState() != BottomSheetBehavior.STATE_HIDDEN && behavior.getState() != BottomSheetBehavior.STATE_COLLAPSED;
    }

    public void setPeekHeight(final int height) {
        if (behavior != null) {
            behavior.setPeekHeight(height);
        }
    }

    public interface Output {
        void onDragging();

        void onCollapsed();

        void onSlide(float slideOffset, int direction);

        void onPlaylistItemSelected(PlaylistItem playlistItem);
    }

    /**
     * Binds playlist items into item views and marks the item at headIndex as selected.
     */
    public static class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
        private final List<PlaylistItem> playlistItems;
        private final int headIndex;
        private       Output       output;

        /**
         * Constructor
         *
         * @param playlistItems list of playlist items
         * @param headIndex     index of the selected item, or -1
         */
        public PlaylistAdapter(final List<PlaylistItem> playlistItems, final int headIndex) {
            this.playlistItems = playlistItems;
            this.headIndex = headIndex;
        }

        public void setOutput(final Output output) {
            this.output = output;
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new ViewHolder(new DorisPlaylistItemView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            // The click listener captures this item, so a click reports the item bound at this
            // time. Output is read at click time, so setting it later still takes effect.
            final PlaylistItem playlistItem = playlistItems.get(position);

            holder.itemView.bind(playlistItem);
            // Passing false for every other position clears any selected border that a recycled
            // view may still carry.
            holder.itemView.setSelected(position == headIndex);
            holder.itemView.setOnClickListener(view -> {
                if (output != null) {
                    output.onPlaylistItemSelected(playlistItem);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return playlistItems == null ? 0 : playlistItems.size();
        }

        /**
         * Custom view holder
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final DorisPlaylistItemView itemView;

            public ViewHolder(DorisPlaylistItemView itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
    }
}
