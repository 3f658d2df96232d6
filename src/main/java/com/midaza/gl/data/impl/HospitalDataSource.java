/*
 * Fetches floor lists (by building or by map) and per-floor planar graphs from a venue HTTP
 * service, and answers through a CallBack whose methods are always run on the main thread via
 * mainHandler. Each request first asks the IDataSourceCache; a hit is posted straight back. A miss
 * builds an appKey request, records the Call in pendingCalls and enqueues it on the shared
 * OkHttpClient. OkHttp's callback threads then remove the Call, map 401 to appKeyError and a bad
 * body to serviceBodyNull (or dataFormatError for an unparseable graph), and cache good results
 * after posting them. cancelAll clears pending calls and posted results; clearCache empties the
 * OkHttp disk cache and the IDataSourceCache.
 */
package com.midaza.gl.data.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.util.StringUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * <p>医院数据源</p>
 */
public class HospitalDataSource extends BaseDataSource {

    /**
     * Sent with every network request through RequestFactory.buildRequestWithAppKey; for planar
     * graphs it is also put in the URL's key query parameter.
     */
    private final String appKey;

    /**
     * Calls still in flight. The calling thread adds them before enqueue and OkHttp's callback
     * threads remove them, hence a thread-safe queue; cancelAll drains it.
     */
    private LinkedBlockingQueue<Call> pendingCalls = new LinkedBlockingQueue<>();

    private OkHttpClient httpClient;

    /**
     * Bound to the main looper so every CallBack method runs on the main thread. Each instance has
     * its own handler, so cancelAll only purges runnables posted by this source.
     */
    private final Handler mainHandler;

    /**
     * Never null after construction: a null argument is replaced by NoOpDataSourceCache, whose
     * loads return null, so every request then goes to the network.
     */
    private IDataSourceCache cache = null;

    /**
     * <p>init</p>
     * @param context context
     * @param appKey appKey
     * @param cache 缓存
     */
    public HospitalDataSource(Context context, String appKey, IDataSourceCache cache) {
        this.appKey = appKey;
        this.cache = cache != null ? cache : new NoOpDataSourceCache();
        // The client comes from the HttpClientProvider singleton, so every source shares one
        // OkHttpClient and its disk cache.
        this.httpClient = HttpClientProvider.getClient(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * <p>从子线程回到主线程</p>
     *
     * @param runnable runnable
     */
    private void postToMain(Runnable runnable) {
        // Posting instead of calling directly means a result is never delivered synchronously, not
        // even on a cache hit or a bad argument; the callback runs in a later main-thread task.
        mainHandler.post(runnable);
    }

    /**
     * <p>取消</p>
     */
    @Override
    public void cancelAll() {
        // LinkedBlockingQueue iterators are weakly consistent, so callbacks removing calls at the
        // same time do not break this loop; a call that finishes meanwhile is simply skipped or
        // already gone.
        for (Iterator<Call> iterator = pendingCalls.iterator(); iterator.hasNext(); ) {
            Call pendingCall = iterator.next();
            if (!pendingCall.isCanceled()) {
                pendingCall.cancel();
            }
            // The callbacks also remove their call; removing an element that is already gone is a
            // no-op, so the double removal is harmless.
            iterator.remove();
        }
        //取消主线程上的所有任务
        mainHandler.removeCallbacksAndMessages(null);
    }


    /**
     * <p>清除缓存</p>
     */
    @Override
    public void clearCache() {
        // The try covers cache() returning null when the client has no disk cache and evictAll
        // throwing IOException; in either case the IDataSourceCache below is still cleared.
        if(httpClient!=null){
            try {
                httpClient.cache().evictAll();
            }catch (Exception e){}
        }
        cache.clear();
    }

    /**
     * <p>根据给定的 buildingId获取楼层的相关信息</p>
     *
     * @param buildingId buildingId
     * @param callBack          回调函数
     */
    @Override
    public void requestFloorWithBuilding(final String buildingId, final CallBack<List<FloorDataModel>> callBack) {

        // An id that StringUtils.isEmpty flags fails fast with IllegalArgumentException, still
        // delivered on the main thread, and no request is made.
        if (StringUtils.isEmpty(buildingId)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(new IllegalArgumentException("buildingId error"));
                }
            });
            return;
        }

        // Any non-null list, even an empty one, counts as a hit; only null falls through to the
        // network.
        final List<FloorDataModel> floorDatas = cache.loadFloorDataWithBuilding(buildingId);
        if (floorDatas != null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onResponse(floorDatas);
                }
            });
            // The hit is written back under the same key on the caller's thread, right after
            // posting and before the posted callback itself runs.
            cache.putFloorDataWithBuilding(buildingId, floorDatas);
            return;
        }

        // For buildingId "B1" the path becomes floor/bybuilding/B1?coordinateType=2. The id is
        // inserted unescaped and the whole string then goes through URLDecoder, so %xx sequences
        // and '+' in the id are decoded too.
        String rawURL = String.format("https://venue-service.example/floor/bybuilding/%s?coordinateType=2", buildingId);
        String url = URLDecoder.decode(rawURL);
        Request request = RequestFactory.buildRequestWithAppKey(url, appKey);
        Call call = httpClient.newCall(request);
        // Registered before enqueue so that cancelAll can reach the call even if its callback has
        // not started yet.
        pendingCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                // Calls cancelled through cancelAll also end here, with OkHttp reporting the
                // cancel as an IOException that is posted like any network error.
                pendingCalls.remove(call);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                pendingCalls.remove(call);
                // Only 401 is singled out as a bad appKey; any other status, such as 404 or 500,
                // still has its body read and parsed.
                if (401 == response.code()) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.appKeyError());
                        }
                    });
                    return;
                }
                try {
                    // This path has no separate null-body check: a null body throws inside this
                    // try and is reported through the catch as serviceBodyNull.
                    final String body = response.body().string();
                    final List<FloorDataModel> floors = DataParser.parseFloorData(DataFormatConstants.NagrandDataFormatConstants, body);
                    // An empty list counts as no data. It fails with serviceBodyNull and is not
                    // cached, so the next request for this building goes back to the network.
                    if (floors == null || floors.size() == 0) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                    } else {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onResponse(floors);
                            }
                        });
                        // Cached on the OkHttp thread after posting, so the posted callback may
                        // run before or after this write.
                        cache.putFloorDataWithBuilding(buildingId, floors);
                    }
                } catch (Exception e) {
                    // Any exception from reading or parsing, the null-body case included, becomes
                    // serviceBodyNull; the original exception is not passed on.
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.serviceBodyNull());
                        }
                    });
                }
            }
        });
    }


    /**
     * <p>根据给定的地图id获取楼层的相关信息</p>
     *
     * @param mapId    地图id
     * @param callBack 回调函数
     */
    @Override
    public void requestFloorWithMap(final String mapId, final CallBack<List<FloorDataModel>> callBack) {

        // Same hit rule as by building: a non-null cached list is posted back and written to the
        // cache again, with no request.
        final List<FloorDataModel> floorDatas = cache.loadFloorDataWithMap(mapId);
        if (floorDatas != null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onResponse(floorDatas);
                }
            });
            cache.putFloorDataWithMap(mapId, floorDatas);
            return;
        }

        // For mapId "M7" the path becomes floor/bymap/M7?coordinateType=2, and the string is then
        // URL-decoded as in the building request.
        String rawURL = String.format("https://venue-service.example/floor/bymap/%s?coordinateType=2", mapId);
        String url = URLDecoder.decode(rawURL);
        Request request = RequestFactory.buildRequestWithAppKey(url, appKey);
        Call call = httpClient.newCall(request);
        pendingCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                pendingCalls.remove(call);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                pendingCalls.remove(call);
                if (401 == response.code()) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.appKeyError());
                        }
                    });
                    return;
                }
                // Unlike the by-building path, a null body and an empty string are rejected before
                // parsing; both report serviceBodyNull.
                if (response.body() == null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.serviceBodyNull());
                        }
                    });
                    return;
                }
                try {
                    final String body = response.body().string();
                    if (StringUtils.isEmpty(body)) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                        return;
                    }
                    final List<FloorDataModel> floors = DataParser.parseFloorData(DataFormatConstants.NagrandDataFormatConstants, body);
                    // As by building: a null or empty floor list counts as a failure and is not cached.
                    if (floors == null || floors.size() == 0) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                        return;
                    }
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onResponse(floors);
                        }
                    });
                    // Reached only with a non-empty list that has already been posted to the
                    // callback.
                    cache.putFloorDataWithMap(mapId, floors);
                } catch (Exception e) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.serviceBodyNull());
                        }
                    });
                }
            }
        });
    }


    /**
     * <p>根据给定的楼层id获取楼层的平面图信息</p>
     *
     * @param floorId  楼层Id
     * @param callBack 回调函数
     */
    @Override
    public void requestPlanarGraph(final String floorId, final CallBack<PlanarGraph> callBack) {

        if (StringUtils.isEmpty(floorId)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(new IllegalArgumentException("floorId error"));
                }
            });
            return;
        }

        // The cache is asked once to test for a hit and again to fetch the graph; a hit is posted
        // and written back with no network request.
        if (cache.loadPlanarGraph(floorId) != null) {
            final PlanarGraph planarGraph = cache.loadPlanarGraph(floorId);
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onResponse(planarGraph);
                }
            });
            cache.putPlanarGraph(floorId, planarGraph);
            return;
        }

        // Unlike the floor URLs, this one is not URL-decoded. appKey appears both in the key query
        // parameter and in the RequestFactory call, so floorId "F3" gives
        // geojson/F3?coordinateType=2&key=<appKey>.
        String url = String.format("https://venue-service.example/geojson/%s?coordinateType=2&key=%s", floorId, appKey);
        Request request = RequestFactory.buildRequestWithAppKey(url, appKey);
        Call call = httpClient.newCall(request);
        pendingCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                pendingCalls.remove(call);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                pendingCalls.remove(call);
                if (401 == response.code()) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.appKeyError());
                        }
                    });
                    return;
                }
                if (response.body() == null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.serviceBodyNull());
                        }
                    });
                    return;
                }

                try {
                    final String body = response.body().string();
                    if (StringUtils.isEmpty(body)) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                        return;
                    }
                    // parsePlanarGraph gets floorId along with the body. A null result is a format
                    // problem, so it reports dataFormatError rather than serviceBodyNull, and
                    // nothing is cached.
                    final PlanarGraph graph = DataParser.parsePlanarGraph(floorId, body);
                    if (graph != null) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onResponse(graph);
                            }
                        });
                        cache.putPlanarGraph(floorId, graph);
                    } else {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.dataFormatError());
                            }
                        });
                    }
                } catch (Exception e) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.serviceBodyNull());
                        }
                    });
                }
            }
        });
    }

}
