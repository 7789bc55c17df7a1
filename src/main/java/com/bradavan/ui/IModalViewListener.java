package com.bradavan.ui;

import android.widget.RelativeLayout;

/**
 * Implemented by the app that shows a ModalView, which tells it what happens to the panel.
 */
public interface IModalViewListener {

    /**
     * The panel is showing the element; the app fills the container with its content.
     *
     * @param geoElement Element shown
     * @param container  Container to fill
     */
    void onShow(Object geoElement, RelativeLayout container);

    /**
     * The panel has been closed.
     */
    void onClose();

    /**
     * The panel showing another element has slid out and is about to show this one.
     *
     * @param geoElement Element about to be shown
     */
    void onCloseBeforeOpening(Object geoElement);

    /**
     * The panel has been extended to the full screen (true) or brought back (false); sent only
     * when the options lock the orientation while extended.
     *
     * @param extended true when the panel is extended
     */
    void extentionChanged(boolean extended);
}
