/*
 * Subclass of Media3's PlayerView with no added behavior; its three constructors pass context,
 * attributes and default style attribute straight to the base class, matching the forms Android
 * uses to create views from code or XML layouts.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;

public class ExoDorisPlayerView  extends PlayerView {

    public ExoDorisPlayerView(@NonNull Context context) {
        super(context);
    }

    public ExoDorisPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExoDorisPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
