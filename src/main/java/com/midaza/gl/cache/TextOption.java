/*
 * Immutable description of a text bitmap: its content, colors, outline settings, size and an
 * optional icon source. BitmapCache reads it to drive TextBitmapBuilder, and CacheKey relies on
 * its equals and hashCode so that identical options share one cached bitmap. The icon provider
 * takes no part in equality or hashing.
 */
package com.midaza.gl.cache;

import android.graphics.Color;

/**
 * 文本框配置
 */
public class TextOption {

    public final String text;
    public final int backGroundColor;
    public final int textColor;
    public final boolean enableOutLine;
    public final int outLineColor;
    public final float textSize;
    public final float outLineWidth;
    public final BitmapProvide iconProvide;

    /**
     * Copies every styling field of the given option but swaps in a new icon provider; the result
     * still equals the source because icons are not compared.
     */
    public TextOption(TextOption textCacheOption, BitmapProvide iconProvider) {
        this(textCacheOption.text,
                textCacheOption.backGroundColor,
                textCacheOption.textColor,
                textCacheOption.enableOutLine,
                textCacheOption.outLineColor,
                textCacheOption.textSize,
                textCacheOption.outLineWidth,
                iconProvider);
    }

    /**
     * Gives a transparent background, no outline (black color, width 0) and no icon.
     */
    public TextOption(String text, int textColor, float textSize) {
        this(text, Color.TRANSPARENT, textColor, false, Color.BLACK, textSize, 0, null);
    }

    /**
     * 文本框配置
     * @param text            文本框内容
     * @param backGroundColor 文本框背景颜色
     * @param textColor       文本框文本框颜色
     * @param enableOutLine   是否启用描边
     * @param outLineColor    描边颜色
     * @param textSize        文本框大小
     * @param outLineWidth    描边大小
     * @param iconProvider    图标提供接口
     */
    public TextOption(String text, int backGroundColor, int textColor, boolean enableOutLine, int outLineColor, float textSize, float outLineWidth, BitmapProvide iconProvider) {
        this.text = text;
        this.backGroundColor = backGroundColor;
        this.textColor = textColor;
        this.enableOutLine = enableOutLine;
        this.outLineColor = outLineColor;
        this.textSize = textSize;
        this.outLineWidth = outLineWidth;
        this.iconProvide = iconProvider;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextOption)) return false;

        TextOption textCacheOption = (TextOption) o;

        if (backGroundColor != textCacheOption.backGroundColor) return false;
        if (textColor != textCacheOption.textColor) return false;
        if (enableOutLine != textCacheOption.enableOutLine) return false;
        if (outLineColor != textCacheOption.outLineColor) return false;
        if (Float.compare(textCacheOption.textSize, textSize) != 0) return false;
        if (Float.compare(textCacheOption.outLineWidth, outLineWidth) != 0) return false;
        // text must be non-null here and in hashCode, otherwise a NullPointerException is thrown;
        // no constructor checks it.
        return text.equals(textCacheOption.text);

    }

    @Override
    public int hashCode() {
        int result = text.hashCode();
        result = 31 * result + backGroundColor;
        result = 31 * result + textColor;
        result = 31 * result + (enableOutLine ? 1 : 0);
        result = 31 * result + outLineColor;
        // -0.0f != +0.0f is false, so both zeros hash to 0; equals still tells them apart, which
        // the hash contract allows.
        result = 31 * result + (textSize != +0.0f ? Float.floatToIntBits(textSize) : 0);
        result = 31 * result + (outLineWidth != +0.0f ? Float.floatToIntBits(outLineWidth) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TextOption{" +
                "text='" + text + '\'' +
                ", backGroundColor=" + backGroundColor +
                ", textColor=" + textColor +
                ", enableOutLine=" + enableOutLine +
                ", outLineColor=" + outLineColor +
                ", textSize=" + textSize +
                ", outLineWidth=" + outLineWidth +
                ", iconProvide=" + iconProvide +
                '}';
    }
}
