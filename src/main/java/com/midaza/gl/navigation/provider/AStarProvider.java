/*
 * Abstracts how a local router is obtained: an implementation loads its data and reports a built
 * AStarRouter or an exception through the callback.
 */
package com.midaza.gl.navigation.provider;

import android.content.Context;

import com.midaza.gl.data.CallBack;
import com.midaza.route.astar.AStarRouter;

/**
 * 本地路由数据加载
 *
 */

public interface AStarProvider {

    void loadPath(Context context, CallBack<AStarRouter> callback);

}
