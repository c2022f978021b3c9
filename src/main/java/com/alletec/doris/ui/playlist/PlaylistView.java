/*
 * Wraps a horizontal RecyclerView of video tiles and relays its tile events to one outside
 * OnSelectionListener. Per-tile focus callbacks from PlaylistAdapter are collapsed into a single
 * "the list has focus or not" signal, which is forwarded only when that signal changes. The view's
 * nextFocusUp id is copied onto every tile, both those already attached and those attached later,
 * so pressing up from any tile goes to the same target.
 */
package com.alletec.doris.ui.playlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ui.R;
import com.alletec.doris.ui.entity.VideoTile;

import java.util.List;

public class PlaylistView extends RelativeLayout implements OnSelectionListener {

    /**
     * Last aggregate focus state sent to onSelectionListener; it starts false and is compared
     * against each fresh scan.
     */
    private boolean focusGained;
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    private OnSelectionListener onSelectionListener;

    public PlaylistView(Context context) {
        super(context);
        init();
    }

    public PlaylistView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaylistView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOnSelectionListener(OnSelectionListener onSelectionListener) {
        this.onSelectionListener = onSelectionListener;
    }

    private void init() {
        inflate(getContext(), R.layout.playlist_view, this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Passes 30 to PlaylistItemDecoration as the spacing value between tiles.
        recyclerView.addItemDecoration(new PlaylistItemDecoration(30));
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Tiles attached after setNextFocusUpId was called pick up the id here, because
                // the override below only reaches children attached at that time.
                if (getNextFocusUpId() != View.NO_ID) {
                    view.setNextFocusUpId(getNextFocusUpId());
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        adapter = new PlaylistAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnSelectionListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adapter != null) {
            // Registered again on attach because onDetachedFromWindow clears it; without this, a
            // re-attached view would get no tile events.
            adapter.setOnSelectionListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter != null) {
            adapter.setOnSelectionListener(null);
        }
    }

    @Override
    public void onFocusChanged(boolean gainFocus) {
        // The gainFocus argument is ignored; the real state comes from scanning the attached
        // children.
        if (adapter == null || adapter.getItemCount() == 0) return;

        boolean focusGained = false;

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (recyclerView.getChildAt(i).isFocused()) {
                focusGained = true;
                break;
            }
        }

        // When focus moves from one tile to the next, the old tile's loss callback still finds a
        // focused child, so the scan gives true == true and nothing is forwarded. Only entering or
        // leaving the list reaches the listener.
        if (focusGained == this.focusGained) return;

        this.focusGained = focusGained;

        if (onSelectionListener != null) {
            onSelectionListener.onFocusChanged(focusGained);
        }
    }

    @Override
    public void onSelected(VideoTile tile) {
        if (onSelectionListener != null) {
            onSelectionListener.onSelected(tile);
        }
    }

    @Override
    public void setNextFocusUpId(int nextFocusUpId) {
        super.setNextFocusUpId(nextFocusUpId);

        // Guards calls made before init has created the list.
        if (recyclerView == null) return;
        
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setNextFocusUpId(nextFocusUpId);
        }
    }
    
    public void setVideoTiles(List<VideoTile> videoTiles) {
        adapter.setVideoTiles(videoTiles);
        // Rebinds every row so that the new list, which the adapter stored without notifying,
        // shows up.
        adapter.notifyDataSetChanged();
    }
}
