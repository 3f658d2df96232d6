/*
 * Turns a metres-per-pixel figure into a rounded distance label and a bar length in pixels; onDraw
 * then draws the bar with end ticks below the text. barLength is the only state setMetersPerPixel
 * shares with onDraw. It is reset first, so any rejected input hides the bar. The width comes from
 * the laid-out view, so before layout it is 0 and nothing is shown.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

import com.midaza.gl.widget.IScaleView;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Scale bar: the largest 1, 2 or 5 times a power of ten metres whose bar fits the width, as text
 * ("20 m", "2 km") with the bar drawn under it.
 */
public class ScaleView extends TextView implements IScaleView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float barLength = 0f;

    public ScaleView(Context context) {
        super(context);
        setTextSize(10f);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.TOP | Gravity.LEFT);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2f);
    }

    @Override
    public void setMetersPerPixel(double metersPerPixel) {
        // The greatest distance the content width can span. Example: 200 px of content at 0.5 m/px
        // gives 100 m.
        double maxMeters = (getWidth() - getPaddingLeft() - getPaddingRight()) * metersPerPixel;
        barLength = 0f;
        // The negated comparisons also reject NaN.
        if (!(metersPerPixel > 0d) || !(maxMeters > 0d) || Double.isInfinite(maxMeters)) {
            setText("");
            return;
        }
        // Example: maxMeters 350 gives power 100; 500 exceeds 350 but 200 fits, so the bar shows
        // 200 m. For maxMeters 130, neither 500 nor 200 fits, so it shows 100 m.
        double power = Math.pow(10d, Math.floor(Math.log10(maxMeters)));
        double meters = power;
        if (5d * power <= maxMeters) {
            meters = 5d * power;
        } else if (2d * power <= maxMeters) {
            meters = 2d * power;
        }
        // Example: 200 m at 0.5 m/px gives a 400 px bar.
        barLength = (float) (meters / metersPerPixel);
        setText(meters >= 1000d ? format(meters / 1000d) + " km" : format(meters) + " m");
    }

    private static String format(double value) {
        // One significant digit is enough because meters is always 1, 2 or 5 times a power of ten.
        // toPlainString turns the stripped 2E+1 into "20".
        return new BigDecimal(value).round(new MathContext(1)).stripTrailingZeros().toPlainString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barLength <= 0f) return;
        float left = getPaddingLeft();
        float right = left + barLength;
        // The line is raised by its stroke width above the bottom padding so it stays inside the
        // view. The end ticks rise a fifth of the view height.
        float y = getHeight() - getPaddingBottom() - paint.getStrokeWidth();
        float tick = getHeight() / 5f;
        canvas.drawLine(left, y, right, y, paint);
        canvas.drawLine(left, y, left, y - tick, paint);
        canvas.drawLine(right, y, right, y - tick, paint);
    }
}
