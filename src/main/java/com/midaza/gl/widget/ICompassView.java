package com.midaza.gl.widget;

import android.graphics.Bitmap;

/**
 * Shows where the map's north is. Implementers are Views.
 */
public interface ICompassView {
    /**
     * @param rotate map rotation in degrees
     */
    void updateRotate(double rotate);

    void setCompassImage(Bitmap image);
}
