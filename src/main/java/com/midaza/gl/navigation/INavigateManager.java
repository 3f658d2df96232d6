package com.midaza.gl.navigation;

import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;

import java.util.List;

/**
 * 导航管理接口
 */
public interface INavigateManager {

    /**
     * Asynchronous: the route is reported to the listener set with setNavigateRequestListener, and
     * start does nothing until a route has loaded. A newly loaded route clears any navigation in
     * progress.
     */
    void requestRoute(double startX, double startY, String startFloorId, double endX, double endY, String endFloorId);

    /**
     * 更新位置，真实以及模拟坐标都使用这个,然后导航状态会自动更新
     */
    void updatePosition(String floorId, double x, double y, double angle);

    /**
     * 开始导航
     */
    void start(boolean mockMode, double maxPathLength, long mockInterval);

    /**
     * 停止导航
     */
    void stop();

    /**
     * 暂停导航
     *
     * @param autoResumeAfterMaxInterval 是否在超时后自动继续导航
     * @param maxInterval                继续导航之前最小的时间，不能小于3000ms
     */
    void pause(boolean autoResumeAfterMaxInterval, long maxInterval);

    /**
     * 继续导航
     */
    void resume();

    /**
     * 返回总长度
     */
    int getTotalDistance();

    /**
     * 设置模拟路径动画刷新的时间间隔
     */
    void setMockTimeDuration(long mockTimeDuration);

    /**
     * 返回模拟路径动画刷新的时间间隔
     */
    long getTimeDuration();

    /**
     * 是否导航中
     */
    boolean isNavigating();

    /**
     * 是否暂停
     */
    boolean isPause();

    /**
     * 返回指定楼层的路线
     */
    FeatureCollection getRouteByFloorId(String floorId);

    /**
     * 返回所有路径的楼层信息
     */
    List<String> getAllFloorId();

    /**
     * 返回所有信息
     */
    List<PartInfo> getAllPartInfo();

    /**
     * 清除数据
     */
    void clear();

    /**
     * 清除数据，清除handler等其他关联对象
     */
    void destroy();

    /**
     * 生成路径的按照距离插步
     *
     * @param maxPathLength 插值距离
     * @return 轨迹点
     */
    List<NodeInfo> makeMockPointArray(double maxPathLength);

    /**
     * 添加导航监听器
     */
    void addNavigateUpdateListener(OnNavigateUpdateListener listener);

    /**
     * 移除导航监听器
     */
    void removeNavigateUpdateListener(OnNavigateUpdateListener listener);

    /**
     * 加载数据结果回调监听器
     */
    void setNavigateRequestListener(OnNavigateRequestListener listener);

    /**
     * Selects the route engine. OnLine takes an app key; Local takes an app key and a building id,
     * as NavigateFactory passes them.
     */
    enum Type {
        OnLine,
        Local
    }

}
