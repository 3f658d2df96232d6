package com.midaza.gl.plugin.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.util.TextBitmapBuilder;

/**
 * Glide transformation that replaces the incoming bitmap with a bitmap rendered from the text
 * option, optionally with the source bitmap drawn in as the icon.
 */
public class TextTransition extends BaseTransition {
    private boolean drawOverBitmap = false;
    private TextOption textOption;

    public TextTransition(boolean drawOverBitmap, TextOption textOption) {
        this.textOption = textOption;
        this.drawOverBitmap = drawOverBitmap;
    }

    @Override
    protected Bitmap transform(@NonNull Context context, @NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // With no text option, the source bitmap passes through unchanged.
        if (textOption == null) {
            return toTransform;
        }
        final TextBitmapBuilder builder = new TextBitmapBuilder(textOption.text);
        // Stroke width and text size are doubled, so a textSize of 12 renders at 24.
        if (textOption.enableOutLine) {
            //画描边
            builder.enableStroke().setStrokeColor(textOption.outLineColor).setStrokeWidth(textOption.outLineWidth * 2.0F);
        }
        //设置文字字号
        builder.setTextSize(textOption.textSize * 2.0F);
        //设置文字颜色
        builder.setTextColor(textOption.textColor);
        //设置背景色
        builder.setBackgroundColor(textOption.backGroundColor);
        if (drawOverBitmap) {
            builder.setIcon(toTransform);
        }

        return builder.build();
    }

    @Override
    public String getId() {
        // The cache key combines the flag and the option's string form; transitions with an equal
        // flag and equal option text share cached results. A null option reads "null".
        return "GlideTextTransitionOptions" + drawOverBitmap + textOption;
    }
}
