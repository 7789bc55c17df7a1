package com.bradavan.ar.geo.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A bitmap icon drawn centred on a point, at the given size in pixels.
 */
public class PaintableIcon {
    private Bitmap _bitmap;
    private int _width;
    private int _height;

    /**
     * A bitmap of another size is scaled to width x height; null paints nothing.
     */
    public PaintableIcon(Bitmap bitmap, int width, int height) {
        _width = width;
        _height = height;
        if (bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() != height))
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        _bitmap = bitmap;
    }

    public void paint(Canvas canvas, float x, float y) {
        if (_bitmap != null)
            canvas.drawBitmap(_bitmap, x - _width / 2f, y - _height / 2f, null);
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /**
     * Frees the bitmap; the icon paints nothing afterwards.
     */
    public void deallocateBitmap() {
        if (_bitmap != null)
            _bitmap.recycle();
        _bitmap = null;
    }
}
