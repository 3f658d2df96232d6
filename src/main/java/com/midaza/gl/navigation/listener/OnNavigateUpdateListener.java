/*
 * Receives navigation position updates, simulated positions, and pause and resume notifications
 * from a running navigation.
 */
package com.midaza.gl.navigation.listener;

import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;

public interface OnNavigateUpdateListener {
    /**
     * @param info 当前导航位置
     */
    void onNavigateUpdate(NaviInfo info);
    /**
     * @param node  模拟位置
     */
    void onMockPosition(NodeInfo node);

    void onPauseNavi();

    void onResumeNavi();
}
