/*
 * Loads the routing data for one bdId over HTTP and builds an AStarRouter from it. loadPath
 * requests the data with a twelve-hour cache policy on the shared client. It parses the GeoJSON
 * text into a RoadGraph used with a turn cost function and a Euclidean heuristic, and reports
 * through the callback. An empty bdId, a network error, a status other than 200, an empty body or
 * data that fails to parse all go to onFailure. Network results arrive on OkHttp's callback
 * thread.
 */
package com.midaza.gl.navigation.provider;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.midaza.route.parser.GeometryParser;
import com.midaza.route.data.geojson.GeoJsonReader2;
import com.midaza.gl.MapEngine;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.impl.HttpClientProvider;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.util.StringUtils;
import com.midaza.route.astar.AStarRouter;
import com.midaza.route.astar.EuclideanHeuristic;
import com.midaza.route.astar.RoadGraph;
import com.midaza.route.astar.TurnCostFunction;
import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * AStarProvider 的 默认实现类
 * 根据 bdId 从服务器下载 geoJson 数据，并返回 AStarRouter 对象。
 *
 */

public class AStarProviderImpl implements AStarProvider {

    /**
     * Fixed for the lifetime of the instance; each loadPath call fetches the data for this id.
     */
    private final String bdId;


    public AStarProviderImpl(String bdId) {
        this.bdId = bdId;
    }

    /**
     * Accepts a cached response up to 12 hours old and up to 12 hours past expiry, when the client
     * it is sent on has a cache.
     */
    private static Request buildRequest(String url) {
        CacheControl.Builder builder = new CacheControl.Builder();
        CacheControl cacheControl = builder.maxAge(12, TimeUnit.HOURS)
                .maxStale(12, TimeUnit.HOURS)
                .build();
        return new Request.Builder().get().url(url).cacheControl(cacheControl).build();
    }


    /**
     * Returns null if the data cannot be read or the graph cannot be built. The caller reports that
     * null as a data format error.
     */
    private AStarRouter parseResult(String result) {
        AStarRouter aStarRouter = null;
        try {
            // A geometry string the shared reader cannot read yields null here instead of an
            // exception.
            GeoJsonReader2 geoJsonReader2 = new GeoJsonReader2(result, new GeometryParser() {
                @Override
                public Geometry parse(String s) {
                    try {
                        return MapEngine.GEO_JSON_READER.read(s);
                    }catch (Exception e){
                        return null;
                    }
                }
            });
            // Any exception while reading the data or building the graph is swallowed, leaving the
            // result null.
            aStarRouter = new AStarRouter(new TurnCostFunction(), new EuclideanHeuristic(),
                    new RoadGraph(geoJsonReader2));

        } catch (Exception ignore) {

        }

        return aStarRouter;
    }

    @Override
    public void loadPath(Context context, final CallBack<AStarRouter> callback) {
        // Fails synchronously on the caller's thread, before any request is made.
        if (StringUtils.isEmpty(bdId)) {
            callback.onFailure(new IllegalArgumentException("bdId is null."));
            return;
        }

        String url = String.format("https://path.indoorsdk.example/path/treated/%s", bdId);

        // Turns any %xx sequences and '+' characters in the formatted URL, including those in
        // bdId, into their decoded characters.
        url = URLDecoder.decode(url);

        OkHttpClient httpClient = HttpClientProvider.getClient(context);

        Call call = httpClient.newCall(buildRequest(url));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The whole body is read as a string and the graph is built on this callback
                // thread, not the main thread.
                if (response.code() == 200 && response.body() != null) {
                    String result = response.body().string();
                    if (StringUtils.isEmpty(result)) {
                        callback.onFailure(DataException.dataFormatError());
                        return;
                    }

                    AStarRouter router = parseResult(result);
                    if (router == null) {
                        callback.onFailure(DataException.dataFormatError());
                        return;
                    }
                    // The router is handed over before the success log line.
                    callback.onResponse(router);
                    Log.d("AStarProviderImpl", "AStar 初始化成功 !!!");
                } else {
                    // A status other than 200 and a 200 without a body both report
                    // serviceBodyNull.
                    callback.onFailure(DataException.serviceBodyNull());
                }
            }
        });
    }
}
