/*
 * Top bar view that inflates its layout, finds the settings, share, external overlay and
 * Chromecast buttons, and sets their first visibility from the main view model. A Cast media route
 * button is built in code and nested in the Chromecast container so the component can open route
 * dialogs through it. The external overlay icon comes either from a URL loaded with Glide or from
 * a drawable resource name.
 */
package com.alletec.doris.custom.ui.view.components.topbar;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

import com.bumptech.glide.Glide;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.google.android.gms.cast.framework.CastButtonFactory;

public class DorisTopBarView extends BaseView {
    public ImageView buttonExternalOverlay;
    public ImageView buttonSettings;
    public ImageView buttonShare;

    public RelativeLayout buttonChromecast;
    public MediaRouteButton mediaRouteButton;

    public DorisTopBarView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_top_bar, this);

        buttonExternalOverlay = findViewById(R.id.button_external_stats);
        buttonSettings = findViewById(R.id.button_settings);
        buttonShare = findViewById(R.id.button_share);

        // The route button must exist before it is added to the container two lines below.
        initMediaRouteButton();
        buttonChromecast = findViewById(R.id.button_chromecast);
        buttonChromecast.addView(mediaRouteButton);

        // Uses the same rule that DorisTopBarComponent.onRotation applies later: shown only in
        // landscape when an external overlay exists.
        buttonExternalOverlay.setVisibility((viewModel.overlayViewModel.hasExternalOverlay && viewModel.visibilityViewModel.isLandscape) ? VISIBLE: GONE);
        // The icon is either a remote URL or the name of a local drawable
        if (viewModel.overlayViewModel.buttonIconUrl != null) {
            if (URLUtil.isValidUrl(viewModel.overlayViewModel.buttonIconUrl)) {
                Glide.with(buttonExternalOverlay).load(viewModel.overlayViewModel.buttonIconUrl).into(buttonExternalOverlay);
            } else {
                // Example: a value such as ic_stats is not a valid URL, so it is looked up as a
                // drawable in this app's package; getIdentifier returns 0 when no such drawable
                // exists.
                final int iconResId = getResources().getIdentifier(viewModel.overlayViewModel.buttonIconUrl, "drawable", getContext().getPackageName());
                buttonExternalOverlay.setImageResource(iconResId);
            }
        }
        buttonSettings.setVisibility(viewModel.visibilityViewModel.hasSettings ? VISIBLE : GONE);
        buttonShare.setVisibility((viewModel.visibilityViewModel.isLandscape && viewModel.visibilityViewModel.hasShare) ?
                VISIBLE : GONE);
    }

    private void initMediaRouteButton() {
        final MediaRouteActionProvider mediaRouteActionProvider = new MediaRouteActionProvider(getContext());
        mediaRouteButton = (MediaRouteButton) mediaRouteActionProvider.onCreateMediaRouteButton();

        // Clicks and focus are turned off so the surrounding Chromecast container handles taps,
        // whose listener in the component calls output.onChromecast.
        mediaRouteButton.setClickable(false);
        mediaRouteButton.setFocusable(false);
        mediaRouteButton.setFocusableInTouchMode(false);
        mediaRouteButton.setBackground(null);

        // Links the button to the Cast framework's route selector, using the parent's context.
        CastButtonFactory.setUpMediaRouteButton(parent.getContext(), mediaRouteButton);
    }
}
