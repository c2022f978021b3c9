package com.alletec.doris.ext.yossai;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.extractor.metadata.emsg.EventMessage;
import androidx.media3.extractor.metadata.id3.BinaryFrame;

import com.alletec.doris.ext.yossai.internal.YoTimeManager;
import com.velnodex.admanagement.TimedMetadata;

import java.util.ArrayList;
import java.util.Locale;

public class YoSsaiPlayerAdapterLive extends YoSsaiPlayerAdapter implements MetadataOutput {
    private static final String TAG = YoSsaiPlayerAdapterLive.class.getSimpleName();
    private final MetadataHelper metadataHelper = new MetadataHelper();
    private final ArrayList<TimedMetadata> queuedMetadata = new ArrayList<>();

    public YoSsaiPlayerAdapterLive(YoTimeManager yoTimeManager) {
        super(false, yoTimeManager);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        StringBuilder builder = new StringBuilder();
        builder.append("onMetadata, count ").append(metadata.length());
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof BinaryFrame) {
                BinaryFrame frame =  (BinaryFrame)entry;
                getBinaryFrameMetadata(frame);
                builder.append(i == 0 ? ", BinaryFrame, " : ", ")
                        .append(frame.id)
                        .append("=")
                        .append(new String(frame.data));
            } else if (entry instanceof EventMessage) {
                EventMessage message = (EventMessage)entry;
                getEventMessageMetadata(message);
                builder.append(i == 0 ? ", EventMessage, " : ", ")
                        .append(message.schemeIdUri)
                        .append(", ")
                        .append(new String(message.messageData));
            }
        }
        Log.d(TAG, builder.toString());
        // Helper values persist across calls. Once all four tags have been seen, every later batch
        // yields metadata, and any tag missing from a batch keeps its earlier value. The timestamp
        // is the player position when the batch arrives, not when it is delivered.
        TimedMetadata timedMetadata = metadataHelper.isValid() ?
                metadataHelper.createMetadata(yoTimeManager.getCurrentPositionMs()) : null;
        if (timedMetadata == null) {
            return;
        }
        // Queuing happens before the playback check, so metadata that arrives while not playing is
        // kept either way and delivered later in arrival order.
        if (!yoTimeManager.getPlayer().isPlaying()) {
            this.queuedMetadata.add(timedMetadata);
            return;
        }
        if (isNotYoSsaiPlayback()) {
            return;
        }
        playbackEventListener.onTimedMetadata(timedMetadata);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        super.onPlayWhenReadyChanged(playWhenReady, reason);
        // Flush only when the player is actually playing; a playWhenReady change while still
        // buffering leaves the queue untouched.
        if (!yoTimeManager.getPlayer().isPlaying() ||
                queuedMetadata.isEmpty()) {
            return;
        }
        // If the playback check fails partway, the method returns before clearing, so the whole
        // queue, including entries already delivered, stays for the next call.
        for (TimedMetadata timedMetadata : queuedMetadata) {
            if (isNotYoSsaiPlayback()) {
                return;
            }
            playbackEventListener.onTimedMetadata(timedMetadata);
        }
        queuedMetadata.clear();
    }

    private void getBinaryFrameMetadata(BinaryFrame frame){
        // Decoded with the platform default charset.
        String metadataValue = new String(frame.data);
        switch(frame.id){
            case "YMID":
                metadataHelper.setYmid(metadataValue);
                break;
            case "YSEQ":
                metadataHelper.setYseq(metadataValue);
                break;
            case "YTYP":
                metadataHelper.setYtyp(metadataValue);
                break;
            case "YDUR":
                metadataHelper.setYdur(metadataValue);
                break;
            default:
                break;
        }
    }

    private void getEventMessageMetadata(EventMessage message) {
        if (!message.schemeIdUri.equalsIgnoreCase("urn:velnodex:a:id3:2016")){
            return;
        }
        // The payload is comma-separated key=value pairs, such as "YMID=abc,YSEQ=1". Only the text
        // between the first and second "=" is kept as the value, and pairs without "=" are
        // skipped.
        String[] yoThreeMetadata = new String(message.messageData).split(",");
        for (String metadata : yoThreeMetadata){
            String[] keyValue = metadata.split("=");
            if (keyValue.length < 2) continue;
            // Keys match case-insensitively here, unlike frame ids, which must match exactly.
            switch (keyValue[0].toUpperCase(Locale.ROOT)){
                case "YMID":
                    metadataHelper.setYmid(keyValue[1]);
                    break;
                case "YSEQ":
                    metadataHelper.setYseq(keyValue[1]);
                    break;
                case "YTYP":
                    metadataHelper.setYtyp(keyValue[1]);
                    break;
                case "YDUR":
                    metadataHelper.setYdur(keyValue[1]);
                    break;
                default:
                    break;
            }
        }
    }

    private static class MetadataHelper {
        private String mYmid = null;
        private String mYseq = null;
        private String mYtyp = null;
        private String mYdur = null;

        MetadataHelper(){
        }

        public void setYmid(String ymid) {
            mYmid = ymid;
        }

        public void setYseq(String yseq){
            mYseq = yseq;
        }

        public void setYtyp(String ytyp){
            mYtyp = ytyp;
        }

        public void setYdur(String ydur){
            mYdur = ydur;
        }

        /**
         * All four tags are required before any metadata is built.
         */
        public boolean isValid(){
            return (mYmid != null && mYseq != null && mYtyp != null && mYdur != null);
        }

        public TimedMetadata createMetadata(long timeStamp){
            return TimedMetadata.createFromMetadata(mYmid, mYseq, mYtyp, mYdur,timeStamp);
        }
    }
}
