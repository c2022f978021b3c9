/*
 * View that inflates the thumbnail layout into itself and, when asked, loads the thumbnail URL
 * held by the metadata view model into its image view.
 */
package com.alletec.doris.custom.ui.view.components.thumbnail;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisContentThumbnailView extends BaseView {
    private ThumbnailImageView imageView;

    public DorisContentThumbnailView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_thumbnail, this);
        imageView = findViewById(R.id.image_thumbnail);
    }

    public void loadThumbnail() {
        // Does nothing until init has found the image view, and nothing when no thumbnail URL is
        // set.
        if (imageView != null && viewModel.metadataViewModel.thumbnailUrl != null) {
            imageView.loadThumbnail(viewModel.metadataViewModel.thumbnailUrl);
        }
    }
}
