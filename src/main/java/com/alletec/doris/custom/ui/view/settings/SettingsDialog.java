/*
 * Shows player settings in a dialog whose single root view swaps between three scenes: the main
 * settings list, a track list and a playback-quality picker. onCreate sizes the window and enters
 * the main scene, and the main scene's enter action wires every row. Each sub-scene gets that main
 * Scene object so its back button can return to it. Current values come from the settings and
 * visibility view models taken from MainViewModel, and user choices are written back and reported
 * to the nullable Output. After clearOutput, every listener stops reporting.
 */
package com.alletec.doris.custom.ui.view.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.media3.common.C;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.plugin.gesture.DevSettingsGestureDetector;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.SettingsViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel.UiTranslationViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiVisibilityViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Track;

import java.util.List;

/**
 * Settings dialog to show to the user
 */
public class SettingsDialog extends AlertDialog implements DevSettingsGestureDetector.Listener {

  /**
   * Source of speed, track and quality values; the speed listener also writes the chosen speed
   * back here.
   */
  @NonNull
  private final SettingsViewModel settingsViewModel;
  /**
   * Holds the dev-settings and nerd-stats flags, which are read when the main scene is built and
   * updated by this dialog.
   */
  @NonNull
  private final UiVisibilityViewModel visibilityViewModel;
  @NonNull
  private final UiTranslationViewModel translation;
  /**
   * Chooses the layout direction in onCreate and the window gravity in landscape.
   */
  private final boolean isRtl;
  /**
   * Nullable so clearOutput can detach the listener; every callback site checks it for null first.
   */
  @Nullable
  private Output output;
  /**
   * Receives raw touch events from the title text and calls onEnableDevSettings back on this
   * dialog.
   */
  @NonNull
  private final DevSettingsGestureDetector devSettingsDetector;

  /**
   * Null until onCreate; every Scene uses it as the scene root, so scene changes must not start
   * before onCreate.
   */
  @Nullable
  private ViewGroup rootView;

  /**
   * The theme is chosen from the same RTL flag the dialog later uses for layout direction.
   */
  public static SettingsDialog create(Context context, MainViewModel viewModel, Output output) {
    int themeRes = viewModel.uiViewModel.isRtl ? R.style.SettingsDialogRtl : R.style.SettingsDialog;
    return new SettingsDialog(context, viewModel, themeRes, output);
  }

  public SettingsDialog(@NonNull Context context,
                        MainViewModel viewModel,
                        int themeResId,
                        Output output) {
    super(context, themeResId);
    settingsViewModel = viewModel.settingsViewModel;
    visibilityViewModel = viewModel.visibilityViewModel;
    translation = viewModel.uiViewModel.translation;
    isRtl = viewModel.uiViewModel.isRtl;
    this.output = output;
    devSettingsDetector = new DevSettingsGestureDetector(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Inflated without a parent, so it gets layout params only from setContentView on the next
    // lines.
    rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.settings_layout, null);
    rootView.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    setContentView(rootView);
    int width;
    int height;
    // Portrait makes a bottom sheet as tall as the screen width, so a 1080-wide screen gives a
    // 1080-pixel-tall sheet. Landscape makes a full-height side panel half the screen width, so
    // 2340 gives 1170.
    if (ScreenUtils.isPortrait(getContext())) {
      getWindow().setGravity(Gravity.BOTTOM);
      width = ViewGroup.LayoutParams.MATCH_PARENT;
      height = ScreenUtils.getRealScreenWidth(getContext());
    } else {
      // Because the conditional binds looser than the bitwise OR, RTL uses LEFT alone, while LTR
      // uses TOP combined with RIGHT.
      getWindow().setGravity(isRtl ? Gravity.LEFT : Gravity.TOP | Gravity.RIGHT);
      width = ScreenUtils.getRealScreenWidth(getContext()) / 2;
      height = ViewGroup.LayoutParams.MATCH_PARENT;
    }
    getWindow().setLayout(width, height);
    // Reads the params that setContentView assigned, so it must follow that call; the root then
    // fills the window height set just above.
    rootView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    moveToMainScene();
  }

  @Override
  public void onEnableDevSettings() {
    // The flag makes later rebuilds of the main scene show the section, and the next line reveals
    // it in the scene now showing.
    visibilityViewModel.isDevSettingsEnabled = true;
    findViewById(R.id.container_dev).setVisibility(View.VISIBLE);
  }

  @Override
  public void show() {
    // The listener is told before the window appears.
    if (output != null) {
      output.onShown();
    }
    // Keep the window non-focusable while showing so the immersive flags are applied first
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    super.show();
    // Hides the status and navigation bars with sticky immersive mode while the window is still
    // non-focusable.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    // Restores focus once the flags are applied, so the dialog can take input.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }

  @Override
  public void dismiss() {
    // Reports dismissal only for a showing dialog, so repeated dismiss calls notify the listener
    // once.
    if (isShowing()) {
      if (output != null) {
        output.onDismissed();
      }
    }
    super.dismiss();
  }

  /**
   * Afterwards, the speed, nerd-stats and track listeners return before storing anything. The
   * quality rows still move their checkmarks but report nothing.
   */
  public void clearOutput() {
    output = null;
  }

  private void moveToMainScene() {
    // A layout-based scene re-inflates its layout each time it is entered, so the enter action
    // must rewire all views. This includes returns through the back buttons, which reuse this same
    // Scene.
    Scene scene = Scene.getSceneForLayout(rootView, R.layout.settings_main, getContext());
    scene.setEnterAction(() -> initMainSettings(scene));
    TransitionManager.go(scene);
  }

  private void initMainSettings(Scene scene) {
    ((TextView) rootView.findViewById(R.id.text_title)).setOnTouchListener(
        (v, event) -> devSettingsDetector.onTouchEvent(event));
    ((TextView) rootView.findViewById(R.id.text_title))
        .setText(translation.string(UiTranslationViewModel.StringId.settings));
    rootView.findViewById(R.id.button_close).setOnClickListener(v -> dismiss());
    initPlaybackSpeedSetting();
    initCommentarySetting(scene);
    initSubtitleSetting(scene);
    initPlaybackQualitySetting(scene);
    initDevSettings();
  }

  private void initPlaybackSpeedSetting() {
    ((TextView) findViewById(R.id.text_playback_speed))
        .setText(translation.string(UiTranslationViewModel.StringId.playbackRate));
    RadioGroup radioGroup = findViewById(R.id.radio_group_playback_speed);
    // Exact float comparison against the three preset speeds; any other stored speed leaves no
    // button checked. The children are assumed to be ordered 0.5, 1.0, 1.5.
    if (settingsViewModel.getPlaybackSpeed() == 0.5f) {
      radioGroup.check(radioGroup.getChildAt(0).getId());
    } else if (settingsViewModel.getPlaybackSpeed() == 1.0f) {
      radioGroup.check(radioGroup.getChildAt(1).getId());
    } else if (settingsViewModel.getPlaybackSpeed() == 1.5f) {
      radioGroup.check(radioGroup.getChildAt(2).getId());
    }
    // Attached after the initial check, so the check above does not fire it.
    radioGroup.setOnCheckedChangeListener((radioGroupView, i) -> {
      if (output == null) {
        return;
      }
      RadioButton checkedRadioButton = radioGroup.findViewById(i);
      // The button label is parsed as the speed, so labels must be plain numbers such as "1.5".
      // The value reported is read back from the view model.
      settingsViewModel.setPlaybackSpeed(Float.parseFloat(checkedRadioButton.getText().toString()));
      output.onPlaybackSpeedChanged(settingsViewModel.getPlaybackSpeed());
    });
  }

  public void setIsOnLiveEdge(boolean isOnLiveEdge) {
    // At the live edge, a speed above 1.0 is reset by checking the 1.0 button. That fires the
    // group listener, which stores and reports 1.0.
    if (isOnLiveEdge) {
      if (settingsViewModel.getPlaybackSpeed() > 1.0f) {
        RadioGroup radioGroup = findViewById(R.id.radio_group_playback_speed);
        // Null whenever the speed group is not in the current view tree, for example while a list
        // scene is showing.
        if (radioGroup != null) {
          radioGroup.check(radioGroup.getChildAt(1).getId());
        }
      }
    }
  }

  public void setIsOnDvrStart(boolean isOnDvrStart) {
    // At the start of the DVR window, a speed below 1.0 such as 0.5 is reset to 1.0 in the same
    // way.
    if (isOnDvrStart) {
      if (settingsViewModel.getPlaybackSpeed() < 1.0f) {
        RadioGroup radioGroup = findViewById(R.id.radio_group_playback_speed);
        if (radioGroup != null) {
          radioGroup.check(radioGroup.getChildAt(1).getId());
        }
      }
    }
  }

  private void initCommentarySetting(Scene scene) {
    ((TextView) findViewById(R.id.text_commentary))
        .setText(translation.string(UiTranslationViewModel.StringId.audio));
    View commentary = findViewById(R.id.container_commentary);
    View selection = findViewById(R.id.setting_commentary);
    TextView selectionText = findViewById(R.id.text_commentary_value);
    // With no audio tracks the whole row is hidden, and it is clickable only when there are at
    // least two tracks to choose between.
    commentary.setVisibility(settingsViewModel.areAudioTracksAvailable() ? View.VISIBLE : View.GONE);
    selection.setEnabled(settingsViewModel.areAudioTracksAvailable()
            && settingsViewModel.getAudioTracks().size() > 1);
    selection.setOnClickListener(v -> moveToTrackSelection(scene, C.TRACK_TYPE_AUDIO));

    // The arrow is dropped only for exactly one track.
    selectionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
            settingsViewModel.getAudioTracks().size() == 1 ? 0 : R.drawable.ic_arrow_right, 0);
    selectionText.setText(settingsViewModel.getSelectedAudioTrackDisplayName());
  }

  private void initSubtitleSetting(Scene scene) {
    ((TextView) findViewById(R.id.text_subtitle))
        .setText(translation.string(UiTranslationViewModel.StringId.subtitles));
    View subtitle = findViewById(R.id.container_subtitle);
    View selection = findViewById(R.id.setting_subtitle);
    TextView selectionText = findViewById(R.id.text_subtitle_value);
    subtitle.setVisibility(settingsViewModel.areSubtitlesAvailable() ? View.VISIBLE : View.GONE);
    // Unlike audio, the subtitle row stays clickable even with a single track; only its arrow is
    // hidden for exactly one.
    selection.setEnabled(settingsViewModel.areSubtitlesAvailable());
    selection.setOnClickListener(v -> moveToTrackSelection(scene, C.TRACK_TYPE_TEXT));
    selectionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
            settingsViewModel.getSubtitleTracks().size() == 1 ? 0 : R.drawable.ic_arrow_right, 0);
    selectionText.setText(settingsViewModel.getSelectedSubtitleTrackDisplayName());
  }

  private void initPlaybackQualitySetting(Scene scene) {
    // When quality changes are not allowed, the whole row is hidden and nothing is wired.
    if(!settingsViewModel.isPlaybackQualityChangeAllowed()) {
      findViewById(R.id.container_playback_quality).setVisibility(View.GONE);
      return;
    }
    ((TextView) findViewById(R.id.text_playback_quality))
            .setText(translation.string(UiTranslationViewModel.StringId.playbackQuality));
    View selection = findViewById(R.id.setting_playback_quality);
    TextView selectionText = findViewById(R.id.text_playback_quality_value);
    selection.setOnClickListener(v -> moveToPlaybackQualitySelection(scene));
    selectionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
            R.drawable.ic_arrow_right, 0);
    // A null quality leaves the value text as the layout defines it.
    if (settingsViewModel.getPlaybackQuality() != null) {
      switch (settingsViewModel.getPlaybackQuality()) {
        case HIGH:
          selectionText.setText(translation.string(UiTranslationViewModel.StringId.qualityHigh));
          break;
        case LOW:
          selectionText.setText(translation.string(UiTranslationViewModel.StringId.qualityLow));
          break;
        case AUTO:
          selectionText.setText(translation.string(UiTranslationViewModel.StringId.qualityAuto));
          break;
      }
    }
  }

  private void initDevSettings() {
    findViewById(R.id.container_dev).setVisibility(
        visibilityViewModel.isDevSettingsEnabled ? View.VISIBLE : View.GONE);
    View nerdStats = findViewById(R.id.container_nerd_stats);
    final SwitchCompat nerdStatsSwitch = findViewById(R.id.switch_nerd_stats);
    nerdStatsSwitch.setChecked(visibilityViewModel.isNerdStatsEnabled);
    // Tapping the row toggles the switch, which in turn fires the switch listener below.
    nerdStats.setOnClickListener(v -> nerdStatsSwitch.toggle());

    nerdStatsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (output == null) {
        return;
      }
      // Reported before the shared flag is updated.
      output.onNerdStatsEnabled(isChecked);
      visibilityViewModel.isNerdStatsEnabled = isChecked;
    });
  }

  private void moveToTrackSelection(Scene selectScene, int trackType) {
    Scene scene = Scene.getSceneForLayout(rootView, R.layout.settings_list, getContext());
    scene.setEnterAction(() -> initTrackSelectionSettings(selectScene, trackType));
    // Entering swaps out the main views; the main Scene passed in is what the back button returns
    // to.
    TransitionManager.go(scene, new Fade());
  }

  private void moveToPlaybackQualitySelection(Scene selectScene) {
    Scene scene = Scene.getSceneForLayout(rootView, R.layout.settings_playback_quality, getContext());
    scene.setEnterAction(() -> initPlaybackQualitySelection(selectScene));
    TransitionManager.go(scene, new Fade());
  }

  private void initPlaybackQualitySelection(Scene selectScene) {
    ((TextView) findViewById(R.id.text_list_title))
            .setText(translation.string(UiTranslationViewModel.StringId.playbackQuality));

    ImageButton backButton = findViewById(R.id.button_back);
    backButton.setOnClickListener(v -> TransitionManager.go(selectScene, new Fade()));
    CheckedTextView playbackQualityHigh = findViewById(R.id.setting_quality_high);
    playbackQualityHigh.setText(translation.string(UiTranslationViewModel.StringId.qualityHigh));
    CheckedTextView playbackQualityLow = findViewById(R.id.setting_quality_low);
    playbackQualityLow.setText(translation.string(UiTranslationViewModel.StringId.qualityLow));
    CheckedTextView playbackQualityAuto = findViewById(R.id.setting_quality_auto);
    playbackQualityAuto.setText(translation.string(UiTranslationViewModel.StringId.qualityAuto));
    // Pre-checks the stored quality; null leaves all three unchecked.
    if (settingsViewModel.getPlaybackQuality() != null) {
      switch (settingsViewModel.getPlaybackQuality()) {
        case HIGH:
          playbackQualityHigh.setChecked(true);
          break;
        case LOW:
          playbackQualityLow.setChecked(true);
          break;
        case AUTO:
          playbackQualityAuto.setChecked(true);
          break;
      }
    }
    // These CheckedTextViews do not group themselves, so each handler unchecks the other two. Each
    // click reports its quality, even when it was already selected.
    findViewById(R.id.setting_quality_high_container).setOnClickListener(view -> {
      playbackQualityHigh.setChecked(true);
      playbackQualityLow.setChecked(false);
      playbackQualityAuto.setChecked(false);
      if(output != null)
        output.onPlaybackQualityChanged(PlaybackQuality.HIGH);
    });
    findViewById(R.id.setting_quality_low_container).setOnClickListener(view -> {
      playbackQualityHigh.setChecked(false);
      playbackQualityLow.setChecked(true);
      playbackQualityAuto.setChecked(false);
      if(output != null)
        output.onPlaybackQualityChanged(PlaybackQuality.LOW);
    });
    findViewById(R.id.setting_quality_auto_container).setOnClickListener(view -> {
      playbackQualityHigh.setChecked(false);
      playbackQualityLow.setChecked(false);
      playbackQualityAuto.setChecked(true);
      if(output != null)
        output.onPlaybackQualityChanged(PlaybackQuality.AUTO);
    });
  }

  private void initTrackSelectionSettings(Scene selectScene, int trackType) {
    TextView title = findViewById(R.id.text_list_title);
    title.setText(trackType == C.TRACK_TYPE_TEXT
            ? translation.string(UiTranslationViewModel.StringId.subtitles)
            : translation.string(UiTranslationViewModel.StringId.audio));
    ImageButton backButton = findViewById(R.id.button_back);
    backButton.setOnClickListener(v -> TransitionManager.go(selectScene, new Fade()));
    // The list is chosen by the requested track type, while reporting below uses each track's own
    // isSubtitle flag.
    final List<Track> tracks = trackType == C.TRACK_TYPE_TEXT ? settingsViewModel.getSubtitleTracks()
        : settingsViewModel.getAudioTracks();
    TracksAdapter adapter = new TracksAdapter(getContext(), tracks, translation);
    ListView listView = findViewById(R.id.list_tracks);
    listView.setAdapter(adapter);
    // The adapter supplies which row starts checked.
    listView.setItemChecked(adapter.getSelectedTrackIndex(), true);
    // Adds an empty footer row. Its position equals the track count, so the loop below never
    // treats it as a track.
    listView.addFooterView(new View(getContext()));
    listView.setOnItemClickListener((parent, view, position, id) -> {
      if (output == null) {
        return;
      }
      //We have a single selection list so only one item can be active at a time
      for (int i = 0; i < adapter.getTracks().size(); i++) {
        Track track = adapter.getTracks().get(i);
        track.setSelected(listView.isItemChecked(i));
        if (track.isSelected()) {
          if (track.isSubtitle()) {
            output.onSubtitleTrackSelected(track);
          } else {
            output.onAudioTrackSelected(track);
          }
        }
      }
    });
  }

  /**
   * Listens to actions
   */
  public interface Output {

    /**
     * Called from show before the window appears.
     */
    void onShown();

    /**
     * Called only when a showing dialog is dismissed.
     */
    void onDismissed();

    /**
     * Receives the track with its selected flag already set.
     */
    void onAudioTrackSelected(Track track);

    void onSubtitleTrackSelected(Track track);

    /**
     * Called on every quality row click, whether or not the value changed.
     */
    void onPlaybackQualityChanged(PlaybackQuality quality);

    /**
     * Called before the visibility flag is updated.
     */
    void onNerdStatsEnabled(boolean enabled);

    /**
     * Receives the speed as stored in the view model after parsing the button label.
     */
    void onPlaybackSpeedChanged(float playbackSpeed);
  }
}
