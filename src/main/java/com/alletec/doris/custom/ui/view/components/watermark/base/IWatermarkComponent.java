/*
 * Empty marker interfaces naming an Input and an Output role for watermark components.
 */
package com.alletec.doris.custom.ui.view.components.watermark.base;

public interface IWatermarkComponent {
    interface Input {
    }

    interface Output {
    }
}
