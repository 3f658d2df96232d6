package com.midaza.gl.data;

/**
 * Result callback of the data sources (on the main thread) and of the road-network provider (on the
 * OkHttp thread).
 *
 * @param <T> result type
 */
public interface CallBack<T> {

    void onResponse(T result);

    void onFailure(Exception e);
}
