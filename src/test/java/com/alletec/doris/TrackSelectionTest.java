/*
 * Plays a locally served HLS stream with two side-loaded WebVTT subtitles and checks the track
 * list the player reports against what the underlying ExoPlayer has really selected. Each playback
 * test builds a player with a fresh recorder as its listener and loads the stream. It then waits
 * for PLAYING and reads the latest TRACK_INFO_CHANGED or TRACK_SELECT_CHANGED event. Audio
 * language changes are pushed straight into the analytics collector to drive the tracks policy.
 * Two tests need no playback: one covers the bitrate cap set by a playback quality and the mobile
 * versus Wi-Fi capping rule, the other covers quality parsing, language matching and the
 * TrackUtils helpers on hand-built tracks.
 */
package com.alletec.doris;

import static com.alletec.doris.CoreTestSupport.hlsPlaylist;
import static com.alletec.doris.CoreTestSupport.putSegments;
import static com.alletec.doris.CoreTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Tracks;
import org.robolectric.RuntimeEnvironment;

import com.alletec.doris.CoreTestSupport.MediaServer;
import com.alletec.doris.CoreTestSupport.Recorder;
import com.alletec.doris.datasaver.DataSaverUtils;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.util.LocalizationService;
import com.alletec.doris.util.TrackUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Track lists with the Off text track, selectTrack, tracks policy, data saver. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackSelectionTest {

  /**
   * One cue from 0 to 7 seconds, served for both subtitle files, so the two tracks differ only by
   * the language given at load.
   */
  private static final String VTT = "WEBVTT\n\n00:00.000 --> 00:07.000\nHello\n";

  private MediaServer server;
  private Recorder recorder;
  /**
   * Stays null until a test builds a player, which is why tearDown checks it before releasing.
   */
  private ExoDoris doris;

  @Before
  public void setUp() throws Exception {
    server = new MediaServer();
    putSegments(server, "/vod/", 2);
    server.put("/vod/index.m3u8", hlsPlaylist(0, 4, 2, true));
    server.put("/vod/en.vtt", VTT).put("/vod/fr.vtt", VTT);
    recorder = new Recorder();
  }

  @After
  public void tearDown() {
    if (doris != null) {
      doris.release();
    }
    server.close();
  }

  private void load(TracksPolicy policy) {
    // A null policy, as in the first test, leaves subtitle choice to the Off default and the user.
    doris = new ExoDorisBuilder(RuntimeEnvironment.getApplication()).setRenderersFactory(CoreTestSupport.renderers()).setTracksPolicy(policy).build();
    doris.setDorisListener(recorder);
    // The French track has no label, and the expected list still names both subtitles by language
    // code ("en", "fr").
    doris.load(new SourceBuilder().setUrl(server.url("/vod/index.m3u8"))
        .setTextTracks(new TextTrack[] {
            new TextTrack(Uri.parse(server.url("/vod/en.vtt")), "English", "en"),
            new TextTrack(Uri.parse(server.url("/vod/fr.vtt")), null, "fr")})
        .build());
    // Drives playback for up to 30 s until PLAYING is recorded, and fails the calling test
    // otherwise.
    assertTrue(runUntil(() -> recorder.has("PLAYING"), 30_000));
  }

  private List<Track> lastTrackList() {
    // Uses the newest TRACK_INFO_CHANGED event so it reflects the latest selection; with none
    // recorded, get(-1) throws.
    List<DorisPlayerEvent> events = recorder.of(DorisPlayerEvent.Event.TRACK_INFO_CHANGED);
    return events.get(events.size() - 1).details.tracks;
  }

  private String selectedTextLanguage() {
    // Reads the ExoPlayer's own selection rather than the reported list and returns the language
    // of the first selected text group, or null when no subtitle is selected (Off).
    for (Tracks.Group group : doris.getExoPlayer().getCurrentTracks().getGroups()) {
      if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()) {
        return group.getMediaTrackGroup().getFormat(0).language;
      }
    }
    return null;
  }

  private static List<String> describe(List<Track> tracks) {
    List<String> names = new ArrayList<>();
    for (Track track : tracks) {
      // Produces entries such as "audio Audio*", where a trailing asterisk marks the selected
      // track; any non-audio track is written as text.
      names.add((track.isAudio() ? "audio " : "text ") + track.getName() + (track.isSelected() ? "*" : ""));
    }
    return names;
  }

  @Test
  public void trackListHasOffFirstAndSelectTrackSwitchesSubtitles() {
    load(null);
    // The Off entry comes first and starts selected, then the audio track, then the subtitles in
    // the order given to load.
    assertEquals(Arrays.asList("text OFF*", "audio Audio*", "text en", "text fr"),
        describe(lastTrackList()));

    // Index 3 is the French subtitle in the list checked above.
    Track french = lastTrackList().get(3);
    doris.selectTrack(french);
    assertTrue(runUntil(() -> "fr".equals(selectedTextLanguage()), 15_000));
    // Both the player and the reported list are polled, because the list only changes when a new
    // event arrives.
    assertTrue(runUntil(() -> lastTrackList().get(3).isSelected(), 15_000));
    assertFalse(lastTrackList().get(0).isSelected());
    // The selector remembers the last subtitle picked, and choosing Off clears it again below.
    assertEquals(french, doris.getTrackSelector().getPreviousSubtitleTrack());

    doris.selectTrack(lastTrackList().get(0));
    assertTrue(runUntil(() -> selectedTextLanguage() == null, 15_000));
    assertTrue(runUntil(() -> lastTrackList().get(0).isSelected(), 15_000));
    assertNull(doris.getTrackSelector().getPreviousSubtitleTrack());
  }

  @Test
  public void tracksPolicySelectsTheSubtitleOfTheAudioLanguage() {
    // Each rule maps an audio language to a subtitle language: English audio picks English
    // subtitles, German audio picks French.
    load(new TracksPolicy(Arrays.asList(
        new TracksPolicy.TrackPolicy("en", "en"), new TracksPolicy.TrackPolicy("de", "fr"))));
    // No Off entry with a policy for the audio.
    audioLanguage("en");
    assertTrue(runUntil(() -> "en".equals(selectedTextLanguage()), 15_000));
    // The policy's pick is not the user's: the next audio language takes its own rule.
    audioLanguage("deu");

    List<DorisPlayerEvent> selected = recorder.of(DorisPlayerEvent.Event.TRACK_SELECT_CHANGED);
    // One selection change per matched rule: the three-letter "deu" still matched the "de" rule.
    assertEquals(2, selected.size());
    assertEquals("fr", selected.get(1).details.tracks.get(0).getLanguage());
    assertTrue(runUntil(() -> "fr".equals(selectedTextLanguage()), 15_000));

    // Another audio language: the policy has nothing to say, the subtitle stays.
    audioLanguage("es");
    assertTrue(runUntil(() -> recorder.of(DorisPlayerEvent.Event.TRACK_SELECT_CHANGED).size() == 2, 1_000));
    assertEquals("fr", selectedTextLanguage());
  }

  private void audioLanguage(String language) {
    // Reports a new AAC input format with this language, as an audio renderer would; the null is
    // the decoder reuse evaluation, and no media actually changes.
    doris.getExoPlayer().getAnalyticsCollector().onAudioInputFormatChanged(
        new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage(language).build(), null);
  }

  @Test
  public void dataSaverCapsTheVideoBitrate() {
    Context context = RuntimeEnvironment.getApplication();
    // No source is loaded here; LOW alone caps the selector at 1,500,000 bit/s.
    doris = new ExoDorisBuilder(context).setPlaybackQuality(PlaybackQuality.LOW).build();
    assertEquals(1_500_000, doris.getTrackSelector().getParameters().maxVideoBitrate);

    doris.setPlaybackQuality(PlaybackQuality.HIGH);
    // HIGH lifts the cap, leaving the selector's no-limit value of Integer.MAX_VALUE.
    assertEquals(Integer.MAX_VALUE, doris.getTrackSelector().getParameters().maxVideoBitrate);

    ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    // Makes a connected mobile network the active one; under AUTO capping then applies, on Wi-Fi
    // it does not, and a null quality never caps.
    Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    assertTrue(DataSaverUtils.shouldCapBandwidth(context, PlaybackQuality.AUTO));
    Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    assertFalse(DataSaverUtils.shouldCapBandwidth(context, PlaybackQuality.AUTO));
    assertFalse(DataSaverUtils.shouldCapBandwidth(context, null));
  }

  @Test
  public void qualityAndLanguageRules() {
    // Parsing ignores case and gives null for a name that is not a quality.
    assertEquals(PlaybackQuality.LOW, PlaybackQuality.from("low"));
    assertEquals(PlaybackQuality.AUTO, PlaybackQuality.from("AUTO"));
    assertNull(PlaybackQuality.from("best"));

    LocalizationService service = new LocalizationService(Locale.ENGLISH);
    // Two- and three-letter codes of one language match, and region subtags are ignored; "und"
    // matches nothing, and two nulls are not a match.
    assertTrue(service.isMatch("en", "eng"));
    assertTrue(service.isMatch("en-US", "en"));
    assertTrue(service.isMatch("ger", "de"));
    assertFalse(service.isMatch("en", "und"));
    assertFalse(service.isMatch(null, null));
    // With true the label is in the service locale ("French"); with false it is in the language
    // itself ("français").
    assertEquals("French", service.getLocalizedLanguageLabel("fra", true));
    assertEquals("français", service.getLocalizedLanguageLabel("fr", false));
    assertNull(service.getLocalizedLanguageLabel("und", true));

    // Hand-built list: Off selected, an English subtitle unselected, and an English audio track
    // selected.
    Track off = new Track(C.TRACK_TYPE_TEXT, "OFF", "", true, true);
    Track english = new Track(C.TRACK_TYPE_TEXT, "English", "eng", false);
    Track audio = new Track(C.TRACK_TYPE_AUDIO, "English", "en", true);
    List<Track> tracks = Arrays.asList(off, english, audio);
    assertNull(TrackUtils.selectMatchingSubtitleTrack(tracks, "fr"));
    // "en-GB" matches the "eng" subtitle, which becomes selected while Off is cleared and the
    // audio track is left alone.
    assertEquals(english, TrackUtils.selectMatchingSubtitleTrack(tracks, "en-GB"));
    assertTrue(english.isSelected());
    assertFalse(off.isSelected());
    assertTrue(audio.isSelected());
    assertEquals(english, TrackUtils.findSelectedTrack(tracks, C.TRACK_TYPE_TEXT));
    // An empty language matches no text track, even though the Off track's language is itself
    // empty.
    assertNull(TrackUtils.findMatchingTrack(tracks, C.TRACK_TYPE_TEXT, ""));
  }
}
