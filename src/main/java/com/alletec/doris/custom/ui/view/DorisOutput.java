package com.alletec.doris.custom.ui.view;

import com.alletec.doris.DorisPlayerOutput;

/**
 * Receives what happens in the player UI, along with the player and ad events.
 */
public interface DorisOutput extends DorisPlayerOutput {

    void onViewEvent(DorisViewEvent event);
}
