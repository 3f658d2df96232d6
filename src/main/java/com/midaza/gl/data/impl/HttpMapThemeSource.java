/*
 * Fetches the list of map styles and single-style JSON from a styles HTTP service, and delivers
 * every result on the main thread through mainHandler. Each request puts its Call in pendingCalls
 * before enqueueing it on the shared OkHttpClient. The OkHttp callback removes the call and
 * requires status 200 and a non-empty body. It then either parses the body into MapStyle objects,
 * or writes the style's data field to a file and returns that file's path. cancel stops every
 * registered call and drops results that were posted but have not run. Any exception on the
 * response path is reported as serviceBodyNull.
 */
package com.midaza.gl.data.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IMapThemeSource;
import com.midaza.gl.data.model.MapStyle;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.util.FileUtils;
import com.midaza.gl.util.StringUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>获取主题样式的网络类</p>
 */

public class HttpMapThemeSource implements IMapThemeSource {

    private Context context;

    /**
     * The process-wide client from HttpClientProvider, so style requests share the data sources'
     * disk cache and timeouts.
     */
    private OkHttpClient httpClient;

    private Handler mainHandler;

    /**
     * Calls are added before enqueue and removed in the OkHttp callbacks, on their threads, so a
     * LinkedBlockingQueue. cancel() walks this queue to stop every call still in it.
     */
    private LinkedBlockingQueue<Call> pendingCalls = new LinkedBlockingQueue<>();

    /**
     * <p>初始化 </p>
     *
     * @param context context
     */
    public HttpMapThemeSource(Context context) {
        this.context = context;
        httpClient = HttpClientProvider.getClient(context);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * <p>解析数据 </p>
     *
     * @param json 接受的json
     * @return list <MapStyle></MapStyle>
     * @throws Exception
     */
    private List<MapStyle> parseMapStyles(String json) throws Exception
    {
        // Empty input yields null, not an empty list; getMapStyle never reaches this case because
        // it rejects empty bodies first.
        if (StringUtils.isEmpty(json))
        {
            return null;
        }
        JSONObject jsonObject = new JSONObject(json);
        // getJSONArray throws JSONException if "data" is missing or not an array, and the caller
        // turns that into serviceBodyNull. For {"data":[{...},{...}]} the loop builds two MapStyle
        // objects in array order.
        JSONArray data = jsonObject.getJSONArray("data");

        List<MapStyle> entities = new ArrayList<>();
        for (int i = 0; i < data.length(); i++)
        {
            JSONObject temp = data.getJSONObject(i);
            // An exception on any one entry aborts the whole parse; no partial list is returned.
            MapStyle mapStyle = MapStyle.fromJson(temp);
            entities.add(mapStyle);
        }
        return entities;
    }

    private void postToMain(Runnable runnable)
    {
        mainHandler.post(runnable);
    }

    /**
     * <p>把样式数据写入文件</p>
     * @param json 获取的json
     * @param styleId Id
     */
    private boolean writeStyleData(String json,String styleId)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            // optString does not throw when "data" is absent, so that case is left to
            // FileUtils.writeStyleFile; only a body that is not a JSON object makes this method
            // return false before writing.
            String data = jsonObject.optString("data");
            return FileUtils.writeStyleFile(styleId,data);
        }
        catch (JSONException e)
        {
            // The parse error is only logged; the caller acts on the false return.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void cancel()
    {
        // Weakly consistent iteration lets OkHttp threads remove calls during this loop without an
        // exception.
        for (Iterator<Call> iterator = pendingCalls.iterator(); iterator.hasNext(); ) {
            Call pendingCall = iterator.next();
            if (!pendingCall.isCanceled()) {
                pendingCall.cancel();
            }
            iterator.remove();
        }
        //取消主线程上的所有任务
        mainHandler.removeCallbacksAndMessages(null);
    }
    /**
     * <p>获取 地图样式列表</p>
     *
     * @param callBack 回调函数
     */
    @Override
    public void getMapStyle(final CallBack<List<MapStyle>> callBack) {

        // Built with RequestFactory.buildRequest rather than the appKey variant the data sources
        // use, so this class attaches no appKey.
        String url = "https://styles-service.example/mapTheme/getMapStyle";
        Request request = RequestFactory.buildRequest(url);
        Call call = httpClient.newCall(request);
        pendingCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                pendingCalls.remove(call);

                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // Removal comes first inside the try, so every later outcome of this method
                    // leaves pendingCalls without this call.
                    pendingCalls.remove(call);

                    // Any status but exactly 200, such as 401 or 500, is reported as
                    // serviceBodyNull; this class has no appKeyError path.
                    if (200 != response.code() || response.body() == null) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                        return;
                    }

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

                    // styles is non-null here because the body was checked as non-empty; a
                    // malformed body throws and goes to the catch.
                    final List<MapStyle> styles = parseMapStyles(body);

                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onResponse(styles);
                        }
                    });

                }
                catch (Exception e)
                {
                    e.printStackTrace();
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
     * <p>获取mapStyleJson</p>
     *
     * @param styleId 样式id
     * @param callBack    回调函数
     */
    @Override
    public void getMapStyleJson(final String styleId, final CallBack<String> callBack) {

        // styleId is inserted as is and the string is then URL-decoded; "s1" gives the path
        // mapTheme/getMapStyleJson/s1.
        String rawUrl = String.format("https://styles-service.example/mapTheme/getMapStyleJson/%s", styleId);
        String url = URLDecoder.decode(rawUrl);
        Request request = RequestFactory.buildRequest(url);
        Call call = httpClient.newCall(request);
        pendingCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                pendingCalls.remove(call);

                // Posts through mainHandler directly, which has the same effect as postToMain, so
                // cancel can drop it as well.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    pendingCalls.remove(call);

                    if (200 != response.code() || response.body() == null) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                        return;
                    }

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
                    // A good response ends with the style's "data" field being written to a file
                    // by FileUtils; once written, the callback gets that file's path, else a
                    // dataFormatError.
                    if (writeStyleData(body, styleId)) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The path is worked out from styleId again when the callback runs
                                // on the main thread.
                                callBack.onResponse(FileUtils.getStyleFilePath(styleId));
                            }
                        });
                    } else {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.dataFormatError());
                            }
                        });
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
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
