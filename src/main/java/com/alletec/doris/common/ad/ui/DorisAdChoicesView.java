/*
 * Shows the ad-choices icon as a focusable overlay that starts hidden. The constructor inflates
 * the layout into the view itself and keeps the image view. loadAdChoicesIcon either hides the
 * view for an empty icon, or sizes and places it, loads the image with Glide and makes it visible.
 * Placement is built from layout params that anchor the view to the parent or to the learn-more
 * and countdown labels.
 */
package com.alletec.doris.common.ad.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.alletec.doris.common.ad.R;
import com.alletec.doris.common.ad.sdk.Advert;

public class DorisAdChoicesView extends ConstraintLayout {
    /**
     * Lower bound in pixels for the icon width after density scaling.
     */
    private static final int MIN_WIDTH_PX = 50;

    private final ImageView imageAdChoices;

    public DorisAdChoicesView(final boolean isTv,
                              @NonNull final ViewGroup parentViewGroup) {
        // The view takes only the parent's context and is not added to that parent here.
        super(parentViewGroup.getContext());

        // The view stays hidden until loadAdChoicesIcon accepts an icon.
        setVisibility(GONE);

        //SETS BACKGROUND IMAGE AND FOCUS SELECTOR
        setBackgroundResource(R.drawable.ad_icon_background_selector);
        // Focus is needed so the background selector can show its focused state.
        setFocusable(true);

        /*
            INFLATE
         */
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this view as root attaches the layout's children directly, so
        // findViewById can then locate the image.
        inflater.inflate(R.layout.component_ad_choices, this);
        imageAdChoices = findViewById(R.id.image_view_ad_choices);

    }

    public void loadAdChoicesIcon(@NonNull Advert.VastIcon vastIcon) {
        // An icon with no positive width or height hides the view, including when one was shown
        // before.
        if(Advert.VastIcon.isEmpty(vastIcon)) {
            setVisibility(GONE);
            return;
        }

        // Styling comes first so the view has its size and anchors before it becomes visible.
        applyStyle(vastIcon);
        Glide.with(this).load(vastIcon.resourceUrl).into(imageAdChoices);
        setVisibility(VISIBLE);
    }

    private void applyStyle(Advert.VastIcon vastIcon) {
        // Scales to pixels and clamps to 50. With width 20, height 10 and density 2.0, the width
        // is max(50, 40) = 50.
        int width = Math.max(MIN_WIDTH_PX, (int) (vastIcon.width * getResources().getDisplayMetrics().density));
        int height = vastIcon.height;
        // When the scaled width is not larger than the raw width, the raw height is used
        // unchanged.
        if (width > vastIcon.width) {
            // Scale height to keep the icon's aspect ratio
            height = Math.round(vastIcon.height * 1.0f * width / vastIcon.width);
        }

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                width, height
        );

        // Any keyword other than "top" or "bottom" centres the view vertically in the parent.
        switch (vastIcon.yPosition.toLowerCase()) {
            case "top":
                layoutParams.topToBottom = R.id.doris_ad_learn_more_text;
                // Half the label margin with floor division, so a 9 px margin gives 4 px.
                layoutParams.topMargin = Math.floorDiv(getResources().getDimensionPixelSize(R.dimen.ad_label_margin), 2);
                if (vastIcon.xPosition.equalsIgnoreCase("left")) {
                    // goneTopMargin only applies when the learn-more label is gone; it then gives
                    // a top-left icon three label margins from the edge.
                    layoutParams.goneTopMargin = getResources().getDimensionPixelSize(R.dimen.ad_label_margin) * 3;
                }
                break;
            case "bottom":
                layoutParams.bottomToTop = R.id.doris_ad_countdown_text;
                layoutParams.bottomMargin = Math.floorDiv(getResources().getDimensionPixelSize(R.dimen.ad_label_margin), 2);
                layoutParams.goneBottomMargin = getResources().getDimensionPixelSize(R.dimen.ad_label_margin) * 3;
                break;
            default:
                layoutParams.topToTop = ConstraintSet.PARENT_ID;
                layoutParams.bottomToBottom = ConstraintSet.PARENT_ID;
                break;
        }

        // "right" and "left" use absolute sides with a full label margin; any other value centres
        // horizontally through start and end constraints.
        switch (vastIcon.xPosition.toLowerCase()) {
            case "right":
                layoutParams.rightToRight = ConstraintSet.PARENT_ID;
                layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.ad_label_margin);
                break;
            case "left":
                layoutParams.leftToLeft = ConstraintSet.PARENT_ID;
                layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.ad_label_margin);
                break;
            default:
                layoutParams.startToStart = ConstraintSet.PARENT_ID;
                layoutParams.endToEnd = ConstraintSet.PARENT_ID;
                break;
        }

        setLayoutParams(layoutParams);
    }
}
