/*
 * Checked exception that carries a string error code alongside the usual message and cause. The
 * nested interface lists the known codes as string constants, and isOfCodes lets callers test any
 * Throwable against a set of them.
 */
package com.telrorix.shield.downloads.entity;

public class DiceShieldError extends Exception {

    /**
     * Set once by each constructor; callers compare it with the DiceShieldCode constants.
     */
    private final String code;

    public interface DiceShieldCode {
        // General and un-mapped error
        String GENERAL                              = "-1";

        String DOWNLOAD_DOES_NOT_EXIST              = "-100";
        String DOWNLOAD_IS_BEING_PROCESSED          = "-101";
        String DOWNLOAD_ALREADY_EXIST               = "-102";
        String INVALID_URL                          = "-103";
        String UNABLE_TO_STORE_LICENSE              = "-104";
        String UNABLE_TO_STORE_IMAGE                = "-105";

        String ACCESS_CHECK_ERROR                   = "-108";
        String TOKEN_EXPIRED                        = "-206";
        String DOWNLOADS_ON_PAUSE                   = "-209";
        String DELETE_ERROR                         = "-211";
        String DELETE_OFFLINE_ERROR                 = "-210";
        String DOWNLOAD_ADD_CONFLICT                = "-212";

        String INVALID_ACTION_TOKEN                     = "-107";
        String MISSING_API_PARAMS                       = "-109";
        String MISSING_AUTH_TOKEN                       = "-110";
        String MEDIA_INFO_ERROR                         = "-112";

        String ONLY_WIFI_NETWORK_ALLOWED                    = "-116";
        String PAUSED_DUE_TO_WIFI_ONLY                      = "-117";
    }

    public DiceShieldError(String code, String message) {
        super(message);
        this.code = code;
    }

    public DiceShieldError(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public DiceShieldError(String code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public DiceShieldError(String message) {
        // Uses the same value as DiceShieldCode.GENERAL, for errors without a specific code.
        this("-1", message);
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns false for anything that is not a DiceShieldError, including null, and for an empty
     * codes list; otherwise it returns true when the error's code equals any argument. For
     * example, code "-101" checked against codes "-100" and "-101" returns true on the second
     * comparison.
     */
    public static boolean isOfCodes(Throwable throwable, String ... codes) {
        if (! (throwable instanceof DiceShieldError)) return false;

        for (String code : codes) {
            if (! code.equals(((DiceShieldError) throwable).getCode())) continue;

            return true;
        }

        return false;
    }
}
