package com.alletec.doris.custom.ui.view.components.base;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;

/**
 * Base of every component view. The view inflates its layout in {@link #init()}, which runs in the constructor.
 */
public abstract class BaseView extends RelativeLayout {

    protected ViewGroup parent;
    protected MainViewModel viewModel;

    public BaseView(ViewGroup parent, MainViewModel viewModel) {
        super(parent.getContext());
        this.parent = parent;
        this.viewModel = viewModel;
        if (shouldForceLtrLayoutDirection()) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
        init();
    }

    /**
     * Inflates the layout of the view and looks up its children.
     */
    public abstract void init();

    /**
     * @return true when the view keeps a left-to-right layout in right-to-left languages
     */
    public boolean shouldForceLtrLayoutDirection() {
        return false;
    }

    protected String getTranslation(UiViewModel.UiTranslationViewModel.StringId id) {
        return viewModel.uiViewModel.translation.string(id);
    }
}
