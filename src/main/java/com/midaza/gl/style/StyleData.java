/*
 * Plain value holders that a StyleProvider returns for polygons, labels and icons. All fields are
 * public and mutable. Only PolygonStyleData defines equals and hashCode, so it compares by value
 * and can serve as a hash key; the other two compare by identity.
 */
package com.midaza.gl.style;

import com.midaza.gl.style.StyleProvider.DataSource;
import com.midaza.gl.util.StringUtils;

public class StyleData {

    /**
     * 创建一个多边形的数据
     */
    public static class PolygonStyleData {
        public boolean visible;
        public float height;
        public int fillColor;
        public boolean enableOutLine;
        public int outLineColor;
        public float outLineWidth;

        /**
         * Floats are compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (!(o instanceof PolygonStyleData))
                return false;

            PolygonStyleData styleData = (PolygonStyleData) o;

            if (visible != styleData.visible)
                return false;
            if (Float.compare(styleData.height, height) != 0)
                return false;
            if (fillColor != styleData.fillColor)
                return false;
            if (enableOutLine != styleData.enableOutLine)
                return false;
            if (outLineColor != styleData.outLineColor)
                return false;
            return Float.compare(styleData.outLineWidth, outLineWidth) == 0;

        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier chain over the same six fields equals checks, keeping equal
            // objects at equal hashes.
            int result = (visible ? 1 : 0);
            // -0.0f != +0.0f is false, so both zeros contribute 0. Height 1.0f contributes
            // Float.floatToIntBits(1.0f), which is 0x3F800000.
            result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
            result = 31 * result + fillColor;
            result = 31 * result + (enableOutLine ? 1 : 0);
            result = 31 * result + outLineColor;
            result = 31 * result + (outLineWidth != +0.0f ? Float.floatToIntBits(outLineWidth) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "PolygonStyleData{"
                    + "visible=" + visible
                    + ", height=" + height
                    + ", fillColor=" + fillColor
                    + ", enableOutLine=" + enableOutLine
                    + ", outLineColor=" + outLineColor
                    + ", outLineWidth=" + outLineWidth
                    + '}';
        }
    }


    /**
     * 创建一个label的数据
     */
    public static class MarkerStyleData {
        public boolean visible;
        public String source; // label 数据源
        public String displayType = "display"; // label 显示类型
        public String label; //  label  网络url前缀
        public String symbolType = "logo"; // 本地符号类型
        public int width; // 图标宽
        public int height;// 图标高
        public int textSize;// 字体大小
        public int backgroundColor;// 背景颜色
        public String url;// 本地 图标地址 如果数据源为本地且图标地址为空，label无法显示
        public int textColor;// 字体颜色
        public boolean strokeEnabled;
        public int strokeColor;
        public float strokeWidth;
        public float anchorX = 0.5f;
        public float anchorY= 0.5f;

        /**
         * A marker needs positive width and height. A "local" source also needs a url. Source
         * "local", 32x32, url "" gives false; source "online", 32x32, url "" gives true; width 0
         * always gives false.
         */
        public boolean isRenderable() {
            if (width <= 0 || height <= 0) {
                return false;
            }
            // Compares with the string form of LOCAL, which is "local", not the enum name.
            if (StringUtils.isEqual(source, DataSource.LOCAL.toString()) && StringUtils.isEmpty(url)) {
                return false;
            }
            return true;
        }
    }

    /**
     * 创建一个icon 的数据
     */
    public static class IconStyleData {
        public String iconName;
        public float width;
        public float height;
        public int color;
    }

}
