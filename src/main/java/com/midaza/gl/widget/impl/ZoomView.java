/*
 * Builds two 36 dp square text buttons in a vertical layout when constructed and exposes only
 * their click listeners. Each setter replaces that button's single listener rather than adding
 * one, and passing null removes it.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midaza.gl.util.BitmapDecoder;
import com.midaza.gl.widget.IZoomView;

/**
 * Two square buttons, "+" (closer) above "-".
 */
public class ZoomView extends LinearLayout implements IZoomView {
    private final TextView zoomIn;
    private final TextView zoomOut;

    public ZoomView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The call order fixes the child order, so "+" is the top button.
        zoomIn = button("+");
        zoomOut = button("-");
    }

    private TextView button(String text) {
        // Each button converts 36 dp on its own, and both come out the same size.
        int size = BitmapDecoder.dp2px(getContext(), 36.0f);
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(20f);
        button.setTextColor(Color.DKGRAY);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.WHITE);
        addView(button, new LayoutParams(size, size));
        return button;
    }

    @Override
    public void setOnZoomInClickListener(OnClickListener listener) {
        zoomIn.setOnClickListener(listener);
    }

    @Override
    public void setOnZoomOutClickListener(OnClickListener listener) {
        zoomOut.setOnClickListener(listener);
    }
}
