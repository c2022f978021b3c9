/*
 * Adds horizontal spacing between the items of a horizontal playlist list, based on each item's
 * adapter position.
 */
package com.alletec.doris.custom.ui.view.components.playlist;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom item decoration for playlist container
 */
public class DorisPlaylistItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpaceWidth;

    /**
     * Constructor
     *
     * @param horizontalSpaceWidth the horizontal space width
     */
    public DorisPlaylistItemDecoration(final int horizontalSpaceWidth) {
        this.horizontalSpaceWidth = horizontalSpaceWidth;
    }

    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
        final RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter == null) {
            return;
        }

        // The first item gets space only on its right and the last only on its left, so no gap is
        // added at the outer edges. For example, with 5 items and width 8, position 0 gets right
        // 8, position 4 gets left 8, and positions 1-3 get 8 on both sides. A single-item list
        // matches position 0 first, so it gets right spacing only.
        final int itemPosition = parent.getChildAdapterPosition(view);

        if (itemPosition == 0) {
            outRect.right = horizontalSpaceWidth;
        } else if (itemPosition == adapter.getItemCount() - 1) {
            outRect.left = horizontalSpaceWidth;
        } else {
            outRect.right = horizontalSpaceWidth;
            outRect.left = horizontalSpaceWidth;
        }
    }
}
