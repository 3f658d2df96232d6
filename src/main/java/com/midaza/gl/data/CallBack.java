package com.midaza.gl.data;

/**
 * Result callback of the data sources. The data sources call it on the main thread.
 *
 * @param <T> result type
 */
public interface CallBack<T> {

    void onResponse(T result);

    void onFailure(Exception e);
}
