/*
 * Holds how a model is placed for rendering: a center coordinate, a single scale factor and
 * rotations about x, y and z. Values come from the full constructor or from the setters.
 * validate() reports whether the option can be used, and toString() prints every field.
 */
package com.midaza.gl.option;

import com.midaza.gl.geometry.Coordinate;

/**
 * 模型渲染配置
 */
public class ModelRenderOption {
    /**
     * 中心点
     */
    private Coordinate center;
    /**
     * 缩放
     */
    private float scaleFactor;
    /**
     * x旋转
     */
    private float rotateX;
    /**
     * y旋转
     */
    private float rotateY;
    /**
     * z旋转
     */
    private float rotateZ;

    /**
     * Leaves center null and scale 0, so validate() returns false until both are set.
     */
    public ModelRenderOption() {
    }

    /**
     * 构造方法
     */
    public ModelRenderOption(Coordinate center, float scaleFactor, float rotateX, float rotateY, float rotateZ) {
        this.scaleFactor = scaleFactor;
        this.center = center;
        this.rotateX = rotateX;
        this.rotateY = rotateY;
        this.rotateZ = rotateZ;
    }

    public Coordinate getCenter() {
        return center;
    }

    public float getRotateX() {
        return rotateX;
    }

    public float getRotateY() {
        return rotateY;
    }

    public float getRotateZ() {
        return rotateZ;
    }

    /**
     * 缩放系数
     */
    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setCenter(Coordinate center) {
        this.center = center;
    }

    public void setRotateX(float rotateX) {
        this.rotateX = rotateX;
    }

    public void setRotateY(float rotateY) {
        this.rotateY = rotateY;
    }

    public void setRotateZ(float rotateZ) {
        this.rotateZ = rotateZ;
    }

    /**
     * 设置缩放系数
     */
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public String toString() {
        // The string lists scaleFactor first, which is not the order in which the fields are
        // declared.
        return "ModelRenderOption{" +
                "scaleFactor=" + scaleFactor +
                ", center=" + center +
                ", rotateX=" + rotateX +
                ", rotateY=" + rotateY +
                ", rotateZ=" + rotateZ +
                '}';
    }

    /**
     * Returns true only when a center is set and the scale is above zero; the rotations are never
     * checked. Example: scale 0.5 with a center passes, while 0 or -1 fails.
     */
    public boolean validate() {
        if (center == null) {
            return false;
        }

        if (scaleFactor <= 0) {
            return false;
        }
        return true;
    }
}
