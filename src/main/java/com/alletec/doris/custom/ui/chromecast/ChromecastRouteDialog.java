package com.alletec.doris.custom.ui.chromecast;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

import com.alletec.doris.custom.utils.ScreenUtils;

/**
 * A MediaRouteChooserDialogFragment that sets up an immersive dialog when the activity is in full screen.
 */
public class ChromecastRouteDialog extends MediaRouteChooserDialogFragment
{

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (ScreenUtils.isActivityInFullScreen(getActivity()))
        {
            ScreenUtils.setupImmersiveDialog(dialog, getContext());
        }
        return dialog;
    }

    // Only dismisses while the fragment is resumed.
    @Override
    public void dismissAllowingStateLoss()
    {
        if (isResumed())
        {
            super.dismissAllowingStateLoss();
        }
    }
}
