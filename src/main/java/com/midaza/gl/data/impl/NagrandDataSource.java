/*
 * Fetches floor lists by building or by map, and per-floor planar graphs, from an indoor HTTP
 * service on port 18090. The flow is a cache lookup, then on a miss an appKey request that is
 * recorded in pendingCalls and enqueued on the shared OkHttpClient. Every CallBack invocation is
 * posted to the main thread. Each response body is read as raw bytes and passed through
 * ByteXorCodec.decode before it becomes UTF-8 text for DataParser. A 401 becomes appKeyError, an
 * unparseable graph dataFormatError and other body problems serviceBodyNull; good results are
 * cached on the OkHttp thread after posting.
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
import com.midaza.gl.util.ByteXorCodec;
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
 * <p>室内外数据源 实现类</p>
 */
public class NagrandDataSource extends BaseDataSource {

    /**
     * Attached to every request through RequestFactory.buildRequestWithAppKey, and also placed in
     * the planar-graph URL as the key parameter.
     */
    private final String appKey;

    /**
     * Filled on the calling thread before enqueue and emptied from OkHttp callback threads, so it
     * must tolerate concurrent access; cancelAll walks it.
     */
    private LinkedBlockingQueue<Call> pendingCalls = new LinkedBlockingQueue<>();

    private OkHttpClient httpClient;

    /**
     * A per-instance main-looper handler: it runs every CallBack method on the main thread and is
     * the only thing cancelAll purges.
     */
    private final Handler mainHandler;

    /**
     * Never null once constructed; NoOpDataSourceCache stands in when none is given, and its loads
     * return null, so every request then goes to the network.
     */
    private IDataSourceCache cache = null;

    /**
     * <p>init</p>
     * @param context context
     * @param appKey appKey
     * @param cache 缓存
     */
    public NagrandDataSource(Context context, String appKey, IDataSourceCache cache) {

        this.appKey = appKey;

        this.cache = cache == null ? new NoOpDataSourceCache() : cache;

        // Shared through HttpClientProvider, so this source uses the same client, disk cache and
        // timeouts as the other sources.
        this.httpClient = HttpClientProvider.getClient(context);

        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * <p>从子线程回到主线程</p>
     * @param runnable runnable
     */
    private void postToMain(Runnable runnable) {
        // Even cache hits and argument errors go through here, so the caller always gets its
        // answer later on the main thread, never inside the request method.
        mainHandler.post(runnable);
    }

    /**
     * <p>取消所有网络请求</p>
     */
    @Override
    public void cancelAll() {

        //清除网络请求
        for (Iterator<Call> iterator = pendingCalls.iterator(); iterator.hasNext(); ) {
            // Iteration over the queue is weakly consistent: callbacks removing finished calls
            // meanwhile neither throw nor stall the loop.
            Call pendingCall = iterator.next();
            if (!pendingCall.isCanceled()) {
                pendingCall.cancel();
            }
            // Removing a call that its callback already removed is a no-op.
            iterator.remove();
        }
        //取消主线程上的所有任务
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * <p>清除cache</p>
     */
    @Override
    public void clearCache() {
        // cache() is null when no disk cache is configured, and evictAll can throw IOException;
        // the try covers both, so cache.clear() always runs.
        if(httpClient!=null){
            try {
                httpClient.cache().evictAll();
            }catch (Exception e){}
        }
        cache.clear();
    }

    /**
     * @param buildingId buildingId
     * @param callBack callBack
     */
    @Override
    public void requestFloorWithBuilding(final String buildingId, final CallBack<List<FloorDataModel>> callBack) {

        // An id that StringUtils.isEmpty flags fails at once with IllegalArgumentException, posted
        // to the main thread, and no call is made.
        if(StringUtils.isEmpty(buildingId)){
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(new IllegalArgumentException("buildingId error"));
                }
            });
            return;
        }

        // Only null means a miss; a cached empty list is still served.
        final List<FloorDataModel> floorDatas = cache.loadFloorDataWithBuilding(buildingId);
        if (floorDatas != null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onResponse(floorDatas);
                }
            });
            // Written back under the same key on the caller's thread, before the posted callback
            // runs.
            cache.putFloorDataWithBuilding(buildingId, floorDatas);
            return;
        }

        // For buildingId "B1" the path is floor/bybuilding/B1?coordinateType=2 on port 18090; the
        // whole string is then URL-decoded, so %xx sequences and '+' in the id are decoded as
        // well.
        String rawURL = String.format("https://indoor-service.example:18090/floor/bybuilding/%s?coordinateType=2", buildingId);
        String url = URLDecoder.decode(rawURL);
        Request request = RequestFactory.buildRequestWithAppKey(url,appKey);
        Call call = httpClient.newCall(request);
        // Added before enqueue so that a cancelAll arriving before the callback still finds the
        // call.
        pendingCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                // A call cancelled through cancelAll also lands here, because OkHttp reports a
                // cancel as an IOException.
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
                // Only 401 maps to appKeyError; other statuses fall through, and their bodies are
                // decoded and parsed like a success.
                if(401 == response.code()){
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.appKeyError());
                        }
                    });
                    return;
                }
                try {
                    // bytes() reads the whole body into memory. A null body throws here and is
                    // reported as serviceBodyNull, because this path has no separate null check.
                    byte[] buffer = response.body().bytes();
                    // Decoding comes before any text handling, so StringUtils and DataParser only
                    // ever see decoded data; anything decode throws ends in the catch below.
                    byte[] result = ByteXorCodec.decode(buffer);
                    // Naming UTF-8 keeps the text independent of the device's default charset; the
                    // checked UnsupportedEncodingException is covered by the catch.
                    final String body = new String(result,"UTF-8");
                    final List<FloorDataModel> floors = DataParser.parseFloorData(DataFormatConstants.NagrandDataFormatConstants, body);
                    // A missing or empty floor list fails with serviceBodyNull and is not cached.
                    if(floors == null || floors.size() == 0){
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
                    // Cached on the OkHttp thread after posting, so the posted callback and this
                    // write are not ordered.
                    cache.putFloorDataWithBuilding(buildingId, floors);
                } catch (Exception e){
                    // Read, decode and parse errors all collapse into serviceBodyNull; the
                    // underlying exception is dropped.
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
     * @param mapId 地图id
     * @param callBack callBack
     */
    @Override
    public void requestFloorWithMap(final String mapId, final CallBack<List<FloorDataModel>> callBack) {

        // A hit on mapId is posted back and re-stored, with no network request.
        final List<FloorDataModel> floorDatas = cache.loadFloorDataWithMap(mapId);
        if(floorDatas != null){
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onResponse(floorDatas);
                }
            });
            cache.putFloorDataWithMap(mapId, floorDatas);
            return;
        }

        // For mapId "M7" the path is floor/bymap/M7?coordinateType=2, followed by the same URL
        // decoding as the building request.
        String rawURL = String.format("https://indoor-service.example:18090/floor/bymap/%s?coordinateType=2", mapId);
        String url = URLDecoder.decode(rawURL);
        Request request = RequestFactory.buildRequestWithAppKey(url,appKey);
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
                if(401 == response.code()){
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.appKeyError());
                        }
                    });
                    return;
                }
                // This path checks for a null body explicitly before reading bytes, and checks the
                // decoded text for emptiness before parsing.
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
                    // The same decode-then-UTF-8 step as the building request, so the cache holds
                    // floors parsed from decoded text.
                    byte[] buffer = response.body().bytes();
                    byte[] result = ByteXorCodec.decode(buffer);
                    final String body = new String(result,"UTF-8");
                    // An empty decoded string means no content; it reports serviceBodyNull without
                    // calling the parser.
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
                    // Reached only after a non-empty list has been posted.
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
     * @param floorId floorId
     * @param callBack callBack
     */
    @Override
    public void requestPlanarGraph(final String floorId, final CallBack<PlanarGraph> callBack) {

        if(StringUtils.isEmpty(floorId)){
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(new IllegalArgumentException("floorId error"));
                }
            });
            return;
        }

        // The first lookup tests for a hit and the second fetches the graph; a hit is posted and
        // stored again, and no call is made.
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

        // This URL is not URL-decoded. floorId "F3" gives
        // geojson/F3?coordinateType=2&key=<appKey>, and appKey is also passed to RequestFactory.
        String url = String.format("https://indoor-service.example:18090/geojson/%s?coordinateType=2&key=%s", floorId, appKey);
        Request request = RequestFactory.buildRequestWithAppKey(url,appKey);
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
                if(401 == response.code()){
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.appKeyError());
                        }
                    });
                    return;
                }
                if(response.body() == null){
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(DataException.serviceBodyNull());
                         }
                    });
                    return;
                }

                try {
                    // The body is decoded through ByteXorCodec before it is read as UTF-8, as in
                    // the floor requests.
                    byte[] buffer = response.body().bytes();
                    byte[] result = ByteXorCodec.decode(buffer);
                    final String body = new String(result,"UTF-8");
                    if (StringUtils.isEmpty(body)) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                        return;
                    }
                    // DataParser receives floorId along with the decoded text; a null graph counts
                    // as a format error, reported as dataFormatError rather than serviceBodyNull.
                    final PlanarGraph graph = DataParser.parsePlanarGraph(floorId, body);
                    if (graph != null) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onResponse(graph);
                             }
                        });
                        // Only a parsed, non-null graph is cached, after it has been posted.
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
