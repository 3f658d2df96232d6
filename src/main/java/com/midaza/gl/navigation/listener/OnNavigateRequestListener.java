/*
 * Callbacks for a route-planning request: success, or failure with a NavigateException carrying
 * the error code.
 */
package com.midaza.gl.navigation.listener;

import com.midaza.gl.navigation.exception.NavigateException;

public interface OnNavigateRequestListener {
    /**
     * 线路规划请求成功
     */
    void onRequestSucceed();

    /**
     * 线路规划请求失败
     * @param e 对应失败异常{@link NavigateException}
     */
    void onRequestFailed(NavigateException e);
}
