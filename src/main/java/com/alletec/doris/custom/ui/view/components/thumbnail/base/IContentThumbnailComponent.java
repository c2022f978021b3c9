/*
 * Input and output contracts for thumbnail components; neither declares any methods.
 */
package com.alletec.doris.custom.ui.view.components.thumbnail.base;

public interface IContentThumbnailComponent {

    interface Input {
    }

    interface Output {
    }
}
