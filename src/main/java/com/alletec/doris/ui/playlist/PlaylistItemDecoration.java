/*
 * RecyclerView decoration that adds a fixed right-hand gap after every item except the last,
 * spacing neighbours without a trailing gap.
 */
package com.alletec.doris.ui.playlist;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PlaylistItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpaceWidth;

    public PlaylistItemDecoration(int horizontalSpaceWidth) {
        this.horizontalSpaceWidth = horizontalSpaceWidth;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Without an adapter the item count is unknown, so outRect is left unchanged.
        if (parent.getAdapter() == null) {
            return;
        }

        // With 5 items, positions 0 to 3 get the gap and position 4 gets none.
        if(parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.right = horizontalSpaceWidth;
        }
    }
}
