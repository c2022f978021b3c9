/*
 * Debug panel view that renders a PlaybackStats snapshot as multi-line text. init inflates the
 * layout, keeps the text view and hides the panel. updateStats then rebuilds the whole text on
 * each call, with lines for source and timing, video, audio, buffer and sizes, and session. The
 * formatBits and formatBytes helpers scale counts to decimal units.
 */
package com.alletec.doris.custom.ui.view.components.nerdstats;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Format;

import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

import java.text.DateFormat;
import java.util.Date;

public class DorisNerdStatsView extends BaseView {

    /**
     * Set in init and null before it runs, so updateStats must not be called earlier.
     */
    public TextView statsTextView;

    public DorisNerdStatsView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_nerdstats, this);
        statsTextView = findViewById(R.id.text_view_stats);
        // shown only while nerd stats are on
        setVisibility(GONE);
    }

    /**
     * Builds a fresh string on each call and replaces the previous text rather than appending to
     * it; stats must be non-null.
     */
    public void updateStats(PlaybackStats stats) {
        StringBuilder textBuilder = new StringBuilder();

        // Load time uses the default locale and time zone. Playback time is cut by integer
        // division, so 2999 becomes 2 s. Download speed gets "ps" appended to the unit, so 1500000
        // gives "1.50 Mbps".
        textBuilder.append("Uri: ").append(stats.getUri())
                .append("\nLoad time: ").append(DateFormat.getDateTimeInstance().format(new Date(stats.getLoadedTimeMs())))
                .append("\nDownload speed: ").append(formatBits(stats.getBitrateEstimate())).append("ps")
                .append(" | Data downloaded: ").append(formatBytes(stats.getTotalBytes()))
                .append(" | Playback time: ").append(stats.getPlaybackTime() / 1000).append(" s");

        textBuilder.append("\nVideo dropped: ");
        Format videoFormat = stats.getVideoFormat();
        textBuilder.append(stats.getVideoDroppedFrames());
        // Format details are appended only when a track format is known; the dropped frame count
        // is written either way.
        if (videoFormat != null) {
            // Bitrate is integer-divided by 1024, so an unknown bitrate of Format.NO_VALUE (-1)
            // shows as 0.
            textBuilder.append(" | Type: ").append(videoFormat.sampleMimeType)
                    .append(" | Id: ").append(videoFormat.id)
                    .append(" | Bitrate: ").append(videoFormat.bitrate / 1024).append(" kbps");
        }

        textBuilder.append("\nAudio dropped: ");
        Format audioFormat = stats.getAudioFormat();
        textBuilder.append(stats.getAudioDroppedFrames());
        // An unknown sample rate or channel count prints as Format.NO_VALUE, which is -1.
        if (audioFormat != null) {
            textBuilder.append(" | Type: ").append(audioFormat.sampleMimeType)
                    .append(" | Id: ").append(audioFormat.id)
                    .append(" | Sample rate: ").append(audioFormat.sampleRate).append(" Hz")
                    .append(" | Channel: ").append(audioFormat.channelCount);
        }

        textBuilder.append("\nTotal buffered duration: ").append(stats.getTotalBufferedDurationMs() / 1000).append(" s")
                .append("\nPlayer size: ").append(String.format("[%d, %d]", stats.getSurfaceWidth(), stats.getSurfaceHeight()))
                .append(" | Video size: ").append(String.format("[%d, %d]", stats.getVideoWidth(), stats.getVideoHeight()))
                .append("\nLast event time: ").append(DateFormat.getDateTimeInstance().format(new Date(stats.getLastEventTimeMs())))
                .append("\nStream session ID: ").append(stats.getStreamSessionId()).append("\n");

        statsTextView.setText(textBuilder.toString());
    }

    /**
     * Uses strict greater-than with decimal steps of 1000, so exactly 1000 bits stays "1000 b"
     * while 1001 gives "1.00 Kb". The two-decimal format uses the default locale's decimal
     * separator.
     */
    private String formatBits(long bits) {
        if (bits > 1000 * 1000 * 1000) {
            return String.format("%.2f Gb", ((float) bits / 1000 / 1000 / 1000));
        } else if (bits > 1000 * 1000) {
            return String.format("%.2f Mb", ((float) bits / 1000 / 1000));
        } else if (bits > 1000) {
            return String.format("%.2f Kb", ((float) bits / 1000));
        } else {
            return String.format("%d b", bits);
        }
    }

    /**
     * Uses the same thresholds as formatBits with byte units, so 2500000 bytes gives "2.50 MB".
     */
    private String formatBytes(long bytes) {
        if (bytes > 1000 * 1000 * 1000) {
            return String.format("%.2f GB", ((float) bytes / 1000 / 1000 / 1000));
        } else if (bytes > 1000 * 1000) {
            return String.format("%.2f MB", ((float) bytes / 1000 / 1000));
        } else if (bytes > 1000) {
            return String.format("%.2f KB", ((float) bytes / 1000));
        } else {
            return String.format("%d B", bytes);
        }
    }
}
