package com.bradavan.ui;

/**
 * Orientation of the device, as the app hands it to ModalView.changeViewLayout. The show options
 * keep one value of each setting per orientation.
 */
public enum DeviceOrientation {
    Portrait,
    Landscape
}
