/*
 * A camera change, read either as an absolute position or as a gesture delta.
 */
package com.midaza.gl.camera;

import android.support.annotation.Nullable;

/**
 * 镜头更新
 */
public interface CameraUpdate {

    @Nullable
    CameraPosition getCameraPosition();

    @Nullable
    CameraPosition getCameraPositionGesture();
}
