/*
 * Static-only factory; the only data source it creates is a NagrandDataSource built from the
 * context, app key and cache.
 */
package com.midaza.gl.data;

import android.content.Context;

import com.midaza.gl.data.impl.NagrandDataSource;

/**
 * 数据源工厂
 */
public class IDataSourceFactory {

    private IDataSourceFactory() {
    }

    public static IDataSource createNewDataSource(Context context, String appKey, IDataSourceCache cache) {
        return new NagrandDataSource(context, appKey, cache);
    }
}
