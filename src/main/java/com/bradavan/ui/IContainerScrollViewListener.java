package com.bradavan.ui;

/**
 * Told by a ContainerScrollView where its content is as it scrolls.
 */
public interface IContainerScrollViewListener {

    /**
     * The content is at its top.
     */
    void onTopReached();

    /**
     * The content is between its top and its bottom.
     */
    void onMiddle();

    /**
     * The content is at its bottom.
     */
    void onBottomReached();
}
