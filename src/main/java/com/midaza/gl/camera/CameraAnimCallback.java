/*
 * Callback pair told when a camera animation starts and ends.
 */
package com.midaza.gl.camera;

/**
 * 相机动画回调
 */
public interface CameraAnimCallback {

    void onAnimStart();

    void onAnimEnd();
}
