package com.bradavan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * The ScrollView of both modal layouts. Every touch on it, also one that lands on its content, goes
 * first to its current touch listener, which is mOnTouchListener unless ModalView has set a
 * one-shot one; mOnTouchListener hands it to ModalView.onModalViewTouch, which drags the panel.
 * The content scrolls only while scrolling is enabled. As it scrolls, the listener is told whether
 * the content is at its top, in the middle or at its bottom.
 */
public class ContainerScrollView extends ScrollView {

    /**
     * ModalView that gets the touches
     */
    private ModalView _modalView;
    /**
     * Listener told where the content is
     */
    private IContainerScrollViewListener _scrollViewListener;
    /**
     * Listener that gets each touch first
     */
    private View.OnTouchListener _touchListener;
    /**
     * Whether the content may scroll
     */
    private boolean _scrollingEnabled = true;

    /**
     * This view's own touch listener. It hands the touch to the ModalView and returns false, so
     * the content and the scrolling get the touch as well.
     */
    public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (_modalView != null) {
                _modalView.onModalViewTouch(event);
            }
            return false;
        }
    };

    public ContainerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(mOnTouchListener);
    }

    public void setModalView(ModalView modalView) {
        _modalView = modalView;
    }

    public void setScrollViewListener(IContainerScrollViewListener scrollViewListener) {
        _scrollViewListener = scrollViewListener;
    }

    /**
     * @param enabled false keeps the content still under the finger
     */
    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    /**
     * The listener is kept here and called from dispatchTouchEvent, so that it sees the touches
     * that the content takes too.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        _touchListener = touchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (_touchListener != null && _touchListener.onTouch(this, event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return _scrollingEnabled && super.onInterceptTouchEvent(event);
    }

    /**
     * While scrolling is off the gesture is still taken, so that the panel keeps getting it, but
     * the content does not move.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !_scrollingEnabled || super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_scrollViewListener != null) {
            if (!canScrollVertically(-1)) {
                _scrollViewListener.onTopReached();
            } else if (!canScrollVertically(1)) {
                _scrollViewListener.onBottomReached();
            } else {
                _scrollViewListener.onMiddle();
            }
        }
    }
}
