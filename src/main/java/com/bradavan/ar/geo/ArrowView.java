/*
 * Builds an overlay with left and right arrow images pinned to the parent's left and right edges,
 * a quarter of the screen height down. It adds them as children and sets them fully transparent,
 * so other code can show them by changing alpha through the public fields. It also builds a second
 * pair placed by explicit x coordinates.
 */
package com.bradavan.ar.geo;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ArrowView extends RelativeLayout {

    /**
     * Public so other code can fade or animate each arrow directly.
     */
    public ImageView _arrowRight;
    public ImageView _arrowLeft;
    public ImageView _secondArrowRight;
    public ImageView _secondArrowLeft;

    public ArrowView(Context c) {
        super(c);
        _arrowRight = new ImageView(c);
        _arrowRight.setImageResource(R.drawable.arrow_right);
        LayoutParams lpRight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpRight.addRule(ALIGN_PARENT_RIGHT);
        // The offset is in raw pixels, so on a 1920-pixel-tall display the arrow's top sits at
        // 480.
        _arrowRight.setY(getResources().getDisplayMetrics().heightPixels/4);
        _arrowLeft = new ImageView(c);
        _arrowLeft.setImageResource(R.drawable.arrow_left);
        LayoutParams lpLeft = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpLeft.addRule(ALIGN_PARENT_LEFT);
        _arrowLeft.setY(getResources().getDisplayMetrics().heightPixels/4);
        _secondArrowRight = new ImageView(c);
        _secondArrowRight.setImageResource(R.drawable.arrow_right);
        _secondArrowRight.setX(getResources().getDisplayMetrics().widthPixels - _arrowRight.getWidth());
        _secondArrowRight.setY(getResources().getDisplayMetrics().heightPixels/4);
        _secondArrowLeft = new ImageView(c);
        _secondArrowLeft.setImageResource(R.drawable.arrow_left);
        _secondArrowLeft.setX(_arrowLeft.getWidth()*2);
        _secondArrowLeft.setY(getResources().getDisplayMetrics().heightPixels/4);
        _arrowRight.setLayoutParams(lpRight);
        _arrowLeft.setLayoutParams(lpLeft);
        addView(_arrowRight);
        addView(_arrowLeft);
        // arrows start hidden
        _arrowLeft.setAlpha(0f);
        _arrowRight.setAlpha(0f);
    }
}
