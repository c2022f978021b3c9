/*
 * Turns a numeric beacon error code into translated title and message text. Instances come only
 * from error(int), because the constructor is private. getInfo picks the message by code, and
 * every branch uses the same errorLoadingVideo title.
 */
package com.telrorix.video.beacon.entity;

import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;

public class BeaconError {
    /**
     * Only REFRESH_TOKEN_EXPIRED, VIDEO_FORBIDDEN_ACCESS, VIDEO_FORBIDDEN_TERRITORY and CONFLICT
     * have their own case in getInfo.
     */
    public static final int REFRESH_TOKEN_EXPIRED = 404;
    public static final int VIDEO_FORBIDDEN_ACCESS = 401;
    public static final int VIDEO_FORBIDDEN_TERRITORY = 403;
    public static final int CONFLICT = 409;
    public static final int VIDEO_ERROR = 500;
    public static final int UNKNOWN = 0;

    private final int code;

    private BeaconError(int code) {
        this.code = code;
    }

    /**
     * translation must not be null, because every branch calls translation.string.
     */
    public Info getInfo(UiViewModel.UiTranslationViewModel translation) {
        switch (code) {
            case REFRESH_TOKEN_EXPIRED:
                return new Info(
                        code,
                        translation.string(UiViewModel.UiTranslationViewModel.StringId.errorLoadingVideo),
                        translation.string(UiViewModel.UiTranslationViewModel.StringId.tapToRetry)
                );
            case VIDEO_FORBIDDEN_ACCESS:
                return new Info(
                        code,
                        translation.string(UiViewModel.UiTranslationViewModel.StringId.errorLoadingVideo),
                        translation.string(UiViewModel.UiTranslationViewModel.StringId.youreNotAllowedVideoForbidden)
                );
            case CONFLICT:
                return new Info(
                        code,
                        translation.string(UiViewModel.UiTranslationViewModel.StringId.errorLoadingVideo),
                        translation.string(UiViewModel.UiTranslationViewModel.StringId.watchingVideoOnAnotherDevice)
                );
            case VIDEO_FORBIDDEN_TERRITORY:
                return new Info(
                        code,
                        translation.string(UiViewModel.UiTranslationViewModel.StringId.errorLoadingVideo),
                        translation.string(UiViewModel.UiTranslationViewModel.StringId.forbiddenTerritoryMobile)
                );
            // Any unmatched code, including UNKNOWN and VIDEO_ERROR, falls through to here and is
            // reported as VIDEO_ERROR with a null message. For example, error(418).getInfo(t).code
            // is 500.
            default:
                return new Info(
                        VIDEO_ERROR,
                        translation.string(UiViewModel.UiTranslationViewModel.StringId.errorLoadingVideo),
                        null
                );
        }
    }

    public static BeaconError error(int code) {
        return new BeaconError(code);
    }

    /**
     * Immutable result of getInfo. message is null only in the default branch.
     */
    public static class Info {
        public final int code;
        public final String title;
        public final String message;

        public Info(int code, String title, String message) {
            this.code = code;
            this.title = title;
            this.message = message;
        }
    }
}
