/*
 * Chooses the routing implementation from the manager type: Local gets a LocalRouteOperate whose
 * A* data is loaded for bdId, and every other type gets an OnLineRouteOperate.
 */
package com.midaza.gl.navigation.operate;

import android.content.Context;

import com.midaza.gl.navigation.INavigateManager;
import com.midaza.gl.navigation.provider.AStarProviderImpl;

/**
 * Route创建工厂类
 *
 */

public class RouteFactory {


    /**
     * bdId is used only for Local, whose constructor starts loading at once. A null type throws in
     * the switch.
     */
    public static BaseRouteOperate create(Context context, INavigateManager.Type type, String appKey,String bdId) {

        switch (type) {
            case Local:
                return new LocalRouteOperate(context, new AStarProviderImpl(bdId), appKey);
            default:
                //默认使用在在线
                return new OnLineRouteOperate(appKey);
        }
    }
}
