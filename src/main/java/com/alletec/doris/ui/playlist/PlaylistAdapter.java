/*
 * Shows a list of video tiles as focusable, clickable items whose listeners are wired up when each
 * row is bound. Each row gets a title, a formatted duration and a rounded thumbnail loaded through
 * Glide. Focus changes show or hide the row's play icon and run a scale animation. Focus and click
 * events go to a single OnSelectionListener, which is read at event time, so setting it to null
 * silences every bound row without rebinding.
 */
package com.alletec.doris.ui.playlist;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.alletec.doris.ui.R;
import com.alletec.doris.ui.entity.VideoTile;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.VideoTileViewHolder> {

    private List<VideoTile> videoTiles;
    private OnSelectionListener listener;

    /**
     * Stores the list without notifying the RecyclerView; PlaylistView.setVideoTiles calls
     * notifyDataSetChanged right after this.
     */
    public void setVideoTiles(List<VideoTile> videoTiles) {
        this.videoTiles = videoTiles;
    }

    public void setOnSelectionListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public VideoTileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item_tv, parent, false);
        return new VideoTileViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoTileViewHolder holder, int position) {
        // Holders are recycled, so both listeners are replaced on every bind; the click lambda
        // captures this position's tile, not whatever the holder showed before.
        VideoTile videoTile = videoTiles.get(position);

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (listener != null) {
                listener.onFocusChanged(hasFocus);
            }

            holder.playIcon.setVisibility(hasFocus ? View.VISIBLE : View.GONE);

            // Handle scaling animation
            if (hasFocus) {
                // scale_in and scale_out are picked by the focus flag, so a row grows while
                // focused and shrinks back when it loses focus.
                Animation animation = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.scale_in);
                holder.itemView.startAnimation(animation);
                // Fill-after keeps the view at the animation's end scale instead of snapping back
                // once the animation finishes.
                animation.setFillAfter(true);
            } else {
                Animation animation = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.scale_out);
                holder.itemView.startAnimation(animation);
                animation.setFillAfter(true);
            }
        });

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSelected(videoTile);
            }
        });

        holder.bind(videoTile);
    }

    @Override
    public int getItemCount() {
        // A null list, before setVideoTiles is ever called, counts as zero items, so nothing is
        // bound and onBindViewHolder never reads the null list.
        return videoTiles != null ? videoTiles.size() : 0;
    }

    public static class VideoTileViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailImageView;
        private final TextView titleTextView;
        private final TextView durationTextView;
        private final ImageView playIcon;

        public VideoTileViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailImageView = itemView.findViewById(R.id.thumbnailImageView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            durationTextView = itemView.findViewById(R.id.durationTextView);
            playIcon = itemView.findViewById(R.id.playIcon);
        }

        public void bind(VideoTile videoTile) {
            titleTextView.setText(videoTile.getTitle());
            // formatElapsedTime treats the value as seconds, so a duration of 125 is shown as
            // "02:05".
            durationTextView.setText(DateUtils.formatElapsedTime(videoTile.getDuration()));

            // Load thumbnail using Glide with rounded corners
            RequestOptions requestOptions = new RequestOptions()
                    .transform(new CenterCrop(), new RoundedCorners(8));

            // Glide.with(view) ties the request to that view, and into() replaces any earlier load
            // on the same ImageView, so a recycled holder does not show the previous tile's image.
            Glide.with(thumbnailImageView)
                    .load(videoTile.getThumbnailUrl())
                    .apply(requestOptions)
                    .into(thumbnailImageView);
        }
    }

}
