/*
 * Builds OkHttp GET requests that all share one cache policy. buildRequest and
 * buildRequestWithAppKey both delegate to buildRequestWithHeaders; they differ only in the header
 * map they pass.
 */
package com.midaza.gl.data.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Request;

class RequestFactory {

    /**
     * 创建一般网络下载请求
     */
    static Request buildRequest(String url) {
        return buildRequestWithHeaders(url, null);
    }

    /**
     * 创建一般网络下载请求，请求头加入key
     */
    static Request buildRequestWithAppKey(final String url, final String appKey) {
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("APPKEY", appKey);
        return buildRequestWithHeaders(url, headerMap);
    }

    /**
     * 创建带自定义请求头的网络下载请求
     */
    static Request buildRequestWithHeaders(final String url, final HashMap<String, String> headers) {
        // With maxAge 12 hours, a cached response up to 12 hours old is accepted. With maxStale 12
        // hours, one that expired less than 12 hours ago is also accepted.
        CacheControl cacheControl = new CacheControl.Builder()
                .maxAge(12, TimeUnit.HOURS)
                .maxStale(12, TimeUnit.HOURS)
                .build();
        Request.Builder builder = new Request.Builder().get()
                .url(url)
                .cacheControl(cacheControl);
        // A null or empty map adds no headers, which is how buildRequest gets a plain request;
        // addHeader appends rather than replaces.
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }
}
