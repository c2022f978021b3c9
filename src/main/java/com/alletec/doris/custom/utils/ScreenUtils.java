/*
 * Static helpers for pixel conversion, orientation checks, screen sizes and immersive windows. The
 * size helpers read the display's real metrics through the WindowManager, except getScreenWidth,
 * which uses the system resources. setupImmersiveDialog applies the immersive system-UI flags to a
 * dialog window.
 */
package com.alletec.doris.custom.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen sizes, orientation and unit conversions.
 */
public class ScreenUtils {

    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private ScreenUtils() {
    }

    public static int convertDpToPixel(Context context, float dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isLandscape(Context context) {
        // Both orientation checks return false for ORIENTATION_UNDEFINED.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getRealScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static int getRealScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    public static int getLandscapeScreenWidth(Context context) {
        DisplayMetrics metrics = getRealMetrics(context);
        // Picks the longer side whatever the current orientation, so a 1080×2400 display gives
        // 2400 here and 1080 from getLandscapeScreenHeight.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getLandscapeScreenHeight(Context context) {
        DisplayMetrics metrics = getRealMetrics(context);
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getScreenWidth() {
        // Needs no context and does not query the display's real size as the helpers above do.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static boolean isActivityInFullScreen(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        Window window = activity.getWindow();
        // Either the window's FLAG_FULLSCREEN or the decor view's fullscreen system-UI flag
        // counts.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    /**
     * Keeps the system bars hidden while the dialog shows: the window stays non-focusable until it is shown.
     */
    public static void setupImmersiveDialog(Dialog dialog, Context context) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        // FLAG_NOT_FOCUSABLE is cleared once the dialog is shown, so it can take focus and key
        // input again.
        dialog.setOnShowListener(d -> window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include areas such as the navigation bar.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
