/*
 * Subclass of Media3's PlayerControlView with no added behavior; each constructor passes its
 * arguments unchanged to the matching base constructor, so the type can stand in for the base
 * control view.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerControlView;

public class ExoDorisPlayerControlView extends PlayerControlView {

    public ExoDorisPlayerControlView(Context context) {
        super(context);
    }

    public ExoDorisPlayerControlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExoDorisPlayerControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The last argument is a second attribute set for the base class, separate from attrs.
     */
    public ExoDorisPlayerControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, @Nullable AttributeSet playbackAttrs) {
        super(context, attrs, defStyleAttr, playbackAttrs);
    }
}
