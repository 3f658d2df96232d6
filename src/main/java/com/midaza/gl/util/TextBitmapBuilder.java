/*
 * Renders a string into an ARGB_4444 bitmap, optionally with an outline and with an icon on its
 * left. Setters store values and return the builder for chaining. Stroke width and typeface go
 * straight onto the shared Paint, while size and colors are applied inside renderText. build
 * checks the text, then either returns renderText's bitmap or combines it with the icon in a
 * second bitmap.
 */
package com.midaza.gl.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

public class TextBitmapBuilder {

    private Paint paint = new Paint();
    private Typeface typeface;
    private String text = null;
    private boolean stroked;
    private int backgroundColor = 0;
    private int textColor = Color.BLACK;
    private int strokeColor = Color.WHITE;
    private Bitmap icon;
    //文字的大小
    private float textSize = 20.0f;
    //字体边缘大小
    private float strokeWidth = 1.0f;

    public TextBitmapBuilder(String text) {
        this.text = text;
        paint = new Paint();
    }

    private Bitmap renderText() {
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        // Bounds are measured from the baseline origin, so top is negative for glyphs that rise
        // above the baseline.
        paint.getTextBounds(this.text, 0, this.text.length(), bounds);
        int delta = 1;

        //set the free space around
        int pl = -bounds.left + delta; // padding to left
        // Shifting the origin by −left and −top puts the glyph box at the 1-pixel margin. With
        // bounds left 2 and top −15, text is drawn at x=−1, y=16.
        int pb = -bounds.top + delta; // padding to bottom
        int imageWidth  = bounds.width() + 2 * delta;
        int imageHeight = bounds.height() + 2 * delta;

        if (this.stroked) {
            // The stroke reaches half its width outside each glyph edge, rounded up, so width 3
            // adds 2 pixels on each side. The width is read from the Paint, which only
            // setStrokeWidth changes.
            float strokePadF = 0.5f * this.paint.getStrokeWidth();
            int strokePad = (int) Math.ceil(strokePadF);

            pl += strokePad; // pad fill area by stroke bbox
            pb += strokePad;
            imageWidth += 2 * strokePad;
            imageHeight += 2 * strokePad;

        }
        Bitmap image = Bitmap.createBitmap(imageWidth, imageHeight,
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(backgroundColor);
        if (stroked) {
            // The outline is drawn first in strokeColor with FILL_AND_STROKE. The fill pass in
            // textColor then covers its inner part and leaves a rim.
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.paint.setColor(this.strokeColor);
            canvas.drawText(this.text, 0, this.text.length(), pl, pb, paint);
        }
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.textColor);
        canvas.drawText(this.text, 0, this.text.length(), pl, pb, paint);

        return image;
    }

    /**
     * 支持描边
     */
    public TextBitmapBuilder enableStroke() {
        stroked = true;
        return this;
    }

    public TextBitmapBuilder setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public TextBitmapBuilder setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    //We support icon on the left rendering for now
    public TextBitmapBuilder setIcon(Bitmap bitmap) {
        // Null or recycled bitmaps are ignored, and any icon set earlier is kept.
        if (bitmap != null && ! bitmap.isRecycled()) {
            this.icon = bitmap;
        }
        return this;
    }

    public TextBitmapBuilder setTypeface(Typeface typeface) {
        this.typeface = typeface;
        this.paint.setTypeface(typeface);
        return this;
    }

    public Bitmap build() {

        if (TextUtils.isEmpty(this.text)) {
            throw new IllegalArgumentException("Could not build a bitmap , text is null!");
        }
        // if only text, no icon
        if (this.icon == null) {
            return renderText();
        }

        //text+icon

        //根据文字创建bitmap
        int left = 0;
        Bitmap textBitmap = renderText();
        int newWidth = textBitmap.getWidth() + icon.getWidth();
        // The height is the taller of the two, and each part is centered vertically. A 40-pixel
        // icon with a 22-pixel text bitmap puts the text at y=9.
        int newHeight = textBitmap.getHeight() > icon.getHeight() ? textBitmap.getHeight() : icon.getHeight();

        // 此处是画图样式
        Paint paintTemp = new Paint();
        Bitmap tempBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(tempBitmap);
        int yIcon = (newHeight - icon.getHeight()) / 2;
        int yText = (newHeight - textBitmap.getHeight()) / 2;
        canvas.drawBitmap(icon, left, yIcon, paintTemp);
        canvas.drawBitmap(textBitmap, left + icon.getWidth(), yText, paintTemp);
        // Only the intermediate text bitmap is recycled; the icon is left to its owner.
        textBitmap.recycle();
        return tempBitmap;
    }

    public TextBitmapBuilder setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        return this;
    }

    public TextBitmapBuilder setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextBitmapBuilder setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

}
