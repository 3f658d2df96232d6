package com.midaza.gl.cache;

import android.graphics.Bitmap;

/**
 * Source of an icon bitmap for a text label.
 */
public interface BitmapProvide {

    Bitmap provideBitmap();
}
