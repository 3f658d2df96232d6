package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import com.midaza.gl.widget.ICompassView;

/**
 * A dial whose red needle half points to the map's north. A compass image, once set, fills the
 * view in place of the dial.
 */
public class CompassView extends View implements ICompassView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap image;

    public CompassView(Context context) {
        super(context);
    }

    /**
     * Turns the view by the map rotation, the same way the location marker turns with the map.
     */
    @Override
    public void updateRotate(double rotate) {
        setRotation((float) rotate);
    }

    @Override
    public void setCompassImage(Bitmap image) {
        this.image = image;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (image != null) {
            canvas.drawBitmap(image, null, new Rect(0, 0, w, h), paint);
            return;
        }
        float cx = w / 2f;
        float cy = h / 2f;
        float r = Math.min(w, h) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, r - 1f, paint);
        paint.setStyle(Paint.Style.FILL);
        float half = r * 0.25f;
        path.reset();
        path.moveTo(cx, cy - r * 0.8f);
        path.lineTo(cx + half, cy);
        path.lineTo(cx - half, cy);
        path.close();
        paint.setColor(Color.RED);
        canvas.drawPath(path, paint);
        path.reset();
        path.moveTo(cx, cy + r * 0.8f);
        path.lineTo(cx + half, cy);
        path.lineTo(cx - half, cy);
        path.close();
        paint.setColor(Color.GRAY);
        canvas.drawPath(path, paint);
    }
}
