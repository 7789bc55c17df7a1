package com.bradavan.ui;

/**
 * Options that the app hands to ModalView.show. Sizes, extension, orientation lock and opacity are
 * kept per DeviceOrientation. A size is either a percentage of the screen or a size in dp; 0 means
 * unset, and the percentage wins when both are set.
 */
public class ModalViewShowOptions {

    private final int[] _viewSizePerc = new int[DeviceOrientation.values().length];
    private final int[] _viewSizeDp = new int[DeviceOrientation.values().length];
    private final boolean[] _makeExtensible = new boolean[DeviceOrientation.values().length];
    private final boolean[] _orientationLockedWhenExtended = new boolean[DeviceOrientation.values().length];
    /**
     * Alpha of the dialog background, 0 to 255. Opaque unless set.
     */
    private final int[] _opacity = {255, 255};
    private boolean _closable;
    private boolean _showProgressBar;

    public int getViewSizePerc(DeviceOrientation orientation) {
        return _viewSizePerc[orientation.ordinal()];
    }

    /**
     * @param viewSizePerc Share of the screen, in percent, that the half-open panel covers
     */
    public void setViewSizePerc(DeviceOrientation orientation, int viewSizePerc) {
        _viewSizePerc[orientation.ordinal()] = viewSizePerc;
    }

    public int getViewSizeDp(DeviceOrientation orientation) {
        return _viewSizeDp[orientation.ordinal()];
    }

    /**
     * @param viewSizeDp Size of the half-open panel in dp
     */
    public void setViewSizeDp(DeviceOrientation orientation, int viewSizeDp) {
        _viewSizeDp[orientation.ordinal()] = viewSizeDp;
    }

    public boolean isMakeExtensible(DeviceOrientation orientation) {
        return _makeExtensible[orientation.ordinal()];
    }

    /**
     * @param makeExtensible true when the panel may be extended to the full screen
     */
    public void setMakeExtensible(DeviceOrientation orientation, boolean makeExtensible) {
        _makeExtensible[orientation.ordinal()] = makeExtensible;
    }

    public boolean isOrientationLockedWhenExtended(DeviceOrientation orientation) {
        return _orientationLockedWhenExtended[orientation.ordinal()];
    }

    /**
     * @param locked true when the app locks the orientation while the panel is extended
     */
    public void setOrientationLockedWhenExtended(DeviceOrientation orientation, boolean locked) {
        _orientationLockedWhenExtended[orientation.ordinal()] = locked;
    }

    public int getOpacity(DeviceOrientation orientation) {
        return _opacity[orientation.ordinal()];
    }

    /**
     * @param opacity Alpha of the dialog background, 0 to 255
     */
    public void setOpacity(DeviceOrientation orientation, int opacity) {
        _opacity[orientation.ordinal()] = opacity;
    }

    public boolean isClosable() {
        return _closable;
    }

    /**
     * @param closable true when a drag may close the panel
     */
    public void setClosable(boolean closable) {
        _closable = closable;
    }

    public boolean isShowProgressBar() {
        return _showProgressBar;
    }

    /**
     * @param showProgressBar true to show the progress bar from the first show with options
     */
    public void setShowProgressBar(boolean showProgressBar) {
        _showProgressBar = showProgressBar;
    }
}
