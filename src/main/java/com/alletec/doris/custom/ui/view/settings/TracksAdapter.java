/*
 * Adapts a list of tracks for a list view. Each row is a checked text view that shows either a
 * translated "off" label or the track's language display name, and it is checked when the track is
 * selected. The same list backs both the rows and getSelectedTrackIndex, so the index found
 * matches the row position.
 */
package com.alletec.doris.custom.ui.view.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel.UiTranslationViewModel;
import com.alletec.doris.entity.Track;

import java.util.List;

/**
 * Presents {@link Track} data list as {@link android.widget.TextView}
 *
 */
public class TracksAdapter extends ArrayAdapter<Track> {

  @NonNull
  private final List<Track> tracks;
  @NonNull
  private final UiTranslationViewModel translation;

  public TracksAdapter(@NonNull Context context,
                       @NonNull List<Track> tracks,
                       UiTranslationViewModel translation) {
    // Resource id 0 is passed because getView inflates its own row layout, so the base class's
    // default view creation is never used.
    super(context, 0, tracks);
    this.tracks = tracks;
    this.translation = translation;
  }

  @NonNull
  @Override
  public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
    Track track = getItem(position);

    if (convertView == null) {
      convertView = LayoutInflater.from(getContext())
          .inflate(R.layout.settings_list_item, parent, false);
    }
    // The cast relies on the root of settings_list_item being a CheckedTextView, and recycled rows
    // come from that same layout.
    CheckedTextView checkedTextView = (CheckedTextView) convertView;
    // Off tracks show the shared translated label instead of a language name derived from the
    // track's name.
    checkedTextView.setText(track.isOff() ? translation.string(UiTranslationViewModel.StringId.off)
        : translation.getLangDisplayName(track.getName()));
    checkedTextView.setChecked(track.isSelected());

    return convertView;
  }

  public int getSelectedTrackIndex() {
    for (int i = 0; i < tracks.size(); i++) {
      if (tracks.get(i).isSelected()) {
        return i;
      }
    }
    // Returns -1 when the list is empty or no track is selected; if several are selected, the
    // first one wins.
    return -1;
  }

  @NonNull
  public List<Track> getTracks() {
    return tracks;
  }
}
