/*
 * Classifies Media3 playback errors for recovery decisions. Each check looks first at the error
 * code, then walks the whole cause chain for a matching exception type. Both checks return false
 * for a null error.
 */
package com.alletec.doris.util;

import android.media.MediaCodec;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.BehindLiveWindowException;

public final class DorisExceptionUtil {

    private DorisExceptionUtil() {
    }

    /**
     * @return true if playback fell behind the live window
     */
    public static boolean isBehindLiveWindow(@Nullable PlaybackException e) {
        if (e == null) {
            return false;
        }
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            return true;
        }
        // The matching exception may sit below other wrappers, so every cause is checked until
        // getCause() returns null, not just the first.
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for DRM and secure decoding errors that playing with Widevine L3 may avoid
     */
    public static boolean isSecurityLevelException(@Nullable PlaybackException e) {
        if (e == null) {
            return false;
        }
        switch (e.errorCode) {
            case PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR:
            case PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION:
            case PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED:
                return true;
            default:
                break;
        }
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            // A crypto error raised by the codec anywhere in the chain counts as a DRM failure.
            if (cause instanceof MediaCodec.CryptoException) {
                return true;
            }
            // A decoder init failure counts only if a secure decoder was required; a plain decoder
            // failure falls through to false.
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException
                    && ((MediaCodecRenderer.DecoderInitializationException) cause).secureDecoderRequired) {
                return true;
            }
        }
        return false;
    }
}
