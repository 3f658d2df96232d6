package com.midaza.gl.widget;

import android.view.View;

/**
 * Zoom buttons. Implementers are Views.
 */
public interface IZoomView {
    void setOnZoomInClickListener(View.OnClickListener listener);

    void setOnZoomOutClickListener(View.OnClickListener listener);
}
