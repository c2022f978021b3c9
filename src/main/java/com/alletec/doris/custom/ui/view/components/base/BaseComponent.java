/*
 * Wraps one component view and shows, hides and fades it. The view may be null, and every method
 * then does nothing or returns a neutral value (a null view model, alpha 0). When the view
 * detaches from its window, the onDetached hook runs. Equality is shared with BaseComponentProxy
 * so a component and its proxies match each other.
 */
package com.alletec.doris.custom.ui.view.components.base;

import android.view.View;

import com.alletec.doris.custom.ui.view.plugin.appearance.BaseComponentProxy;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

/**
 * Base of every component: it shows, hides and fades its view. The view may be null (the EMPTY components).
 */
public class BaseComponent<T extends BaseView> implements IBaseComponentInput {

    protected T view;

    public BaseComponent(T view) {
        this.view = view;
        // The detach listener is registered only for a real view.
        if (view != null) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    onDetached();
                }
            });
        }
    }

    public T getView() {
        return view;
    }

    public MainViewModel getViewModel() {
        return view != null ? view.viewModel : null;
    }

    @Override
    public void show() {
        if (view != null) {
            // Resetting alpha to 1 makes a view that was faded out through setAlpha reappear fully
            // opaque.
            view.setAlpha(1f);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public float getAlpha() {
        return view != null ? view.getAlpha() : 0f;
    }

    public void setAlpha(float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    public void onRotation(boolean isLandscape) {
    }

    public void onDetached() {
    }

    /**
     * A component equals a proxy that wraps it, so lists of components and proxies cancel each other out.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Defers to the proxy's equals, which is true when the proxy wraps this component.
        return o instanceof BaseComponentProxy && o.equals(this);
    }

    @Override
    public int hashCode() {
        // Uses the same identity hash a wrapping proxy returns from component.hashCode(), so a
        // component and its proxies land in the same hash bucket.
        return System.identityHashCode(this);
    }
}
