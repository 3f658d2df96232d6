/*
 * Builds a single OkHttpClient for the whole process with the holder idiom: the JVM initialises
 * InstanceHolder on its first access, and that creates the one HttpClientProvider and its client.
 * Every getClient call, whatever Context it passes, returns that same client. The client has a 30
 * MB disk cache in external storage, 10-second connect and read timeouts and a
 * ServiceUrlInterceptor.
 */
package com.midaza.gl.data.impl;

import android.content.Context;
import android.os.Environment;

import com.midaza.gl.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * <p>OKHttp类，用于获取缓存以及过滤器等</p>
 *
 */

public class HttpClientProvider {

    private static Context appContext;

    /**
     * Fixed when the class loads; the disk cache lives in nagrandCache under the external storage
     * root and is shared by everything that uses the client.
     */
    private static final String cacheDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nagrandCache";

    private static class InstanceHolder {
        private static HttpClientProvider instance = new HttpClientProvider();
    }

    private OkHttpClient client;

    /**
     * <p>获取 OkHttpClient</p>
     *
     * @param context 上下文
     * @return OkHttpClient
     */
    public static OkHttpClient getClient(Context context) {
        // Only the first call builds the client; later calls, with any context, get the same
        // instance.
        return getInstance(context).client;
    }

    /**
     * <p> 初始化</p>
     *
     * @param context 上下文
     * @return HttpClientProvider
     */
    private static HttpClientProvider getInstance(Context context) {
        appContext = context;
        return InstanceHolder.instance;
    }

    /**
     * <p>构造函数，设置缓存路径和连接时间 </p>
     */
    private HttpClientProvider() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // 30 * 1024 * 1024 = 31,457,280 bytes; OkHttp evicts older entries once the cache grows
        // past this size.
        Cache okHttpCache = new Cache(new File(cacheDirectory), 30 * 1024 * 1024);
        builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
               .cache(okHttpCache)
               .addInterceptor(new ServiceUrlInterceptor());
        client = builder.build();
    }

    /**
     * 如果期望存活期和实时请求一样，为0就可以
     */
    final Interceptor maxAgeZeroInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            int maxAge = 0;
            return response.newBuilder()
                    .header("Cache-Control", "public, max-age=" + maxAge)
                    .removeHeader("Pragma")
                    .build();
        }
    };

    /**
     * <p>缓存的过滤器，判断是否有网络，没网络就使用缓存</p>
     */
    final Interceptor offlineCacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (!NetworkUtils.isNetworkAvailable(appContext))
            {
                int maxStale = 60 * 10;
                request = request.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .build();
            }
            return chain.proceed(request);
        }
    };
}
