package com.alletec.doris.common.ad;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alletec.doris.common.ad.sdk.Advert;

/**
 * Listener for selection of ad choices icon
 */
public interface AdChoicesTvListener {

    /**
     * Called when ad choices icon is selected
     *
     * @param view ad choices view
     * @param clickFallbackImage ad choices click fallback
     */
    void onClick(@NonNull View view,
                 @Nullable Advert.ClickFallbackImage clickFallbackImage);
}
