/*
 * Watermark component whose show() reaches the base show() only after its view loads a valid
 * watermark.
 */
package com.alletec.doris.custom.ui.view.components.watermark;

import com.alletec.doris.custom.ui.view.components.watermark.base.WatermarkComponent;

public class DorisWatermarkComponent extends WatermarkComponent<DorisWatermarkView> {

    public DorisWatermarkComponent(DorisWatermarkView view) {
        super(view);
    }

    @Override
    public void show() {
        // Loading also styles and positions the view, and a false result skips super.show().
        final boolean hasWatermark = view.loadWatermark();
        if (hasWatermark) {
            super.show();
        }
    }

}
