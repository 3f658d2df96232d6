package com.midaza.gl;

import android.content.Context;
import android.util.Log;

import com.midaza.gl.data.GeoJsonReader;
import com.midaza.gl.data.IDataSource;
import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.IDataSourceFactory;
import com.midaza.gl.data.IMapThemeSource;
import com.midaza.gl.data.impl.HttpMapThemeSource;
import com.midaza.gl.data.impl.MemoryDataSourceCache;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.IBitmapLoaderProvider;
import com.midaza.gl.plugin.obj.DefaultBitmapLoader;
import com.midaza.gl.style.StyleLoader;
import com.midaza.gl.style.StyleProvider;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.HashMap;

/**
 * 地图 SDK 入口：配置 AppKey、地图样式、数据源与图片加载实现，并提供版本与高清模式标记。
 * <p>
 * 使用前须调用 {@link #start(Context, String)} 或 {@link #start(Context, String, boolean)}。
 */
public final class MapEngine {

    /**
     * 动画时长（毫秒）
     */
    public static final int ANIMATION_DURATION = 300;
    /**
     * 纹理动画时长（毫秒）
     */
    public static final int ANIMATION_DURATION_TEXTURE = 300;
    /**
     * 动画帧间隔
     */
    public static final int ANIMATION_FPS = 16;
    /**
     * SDK version string.
     */
    public static final String VERSION = "v4.0.8";
    /**
     * 默认地图限制比例
     */
    public static final float DEFAULT_MAP_LIMIT_RATIO = 0.667F;
    /**
     * 最大缩放级别(三维)
     */
    public static final double MAXIMUM_ZOOM_LEVEL = 12.0;
    /**
     * 最小缩放级别(三维)
     */
    public static final double MINIMUM_ZOOM_LEVEL = 0.3;
    /**
     * 相机最大倾斜角度
     */
    public static final float MAXIMUM_SKEW_ANGLE = 60.0f;
    /**
     * 相机最小倾斜角度
     */
    public static final float MINIMUM_SKEW_ANGLE = 0.0f;
    /**
     * 默认地图样式名称
     */
    public static final String DEFAULT_STYLE_NAME = "default";
    /**
     * JTS 几何工厂.
     */
    public static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
    /**
     * The constant GEO_JSON_READER.
     */
    public static final GeoJsonReader GEO_JSON_READER = new GeoJsonReader();
    /**
     * One cache instance is shared by every data source that createDataSource builds, so
     * clearMemoryCache empties it for all of them at once.
     */
    private static final IDataSourceCache dataSourceCache = new MemoryDataSourceCache();
    /**
     * The constant DEFAULT_TEXT_SCALE.
     */
    public static final float DEFAULT_TEXT_SCALE = 2.0f;
    /**
     * Volatile, so a key set by start or refreshAppKey on one thread is visible to
     * createDataSource on another.
     */
    private static volatile String appKeyValue = null;
    /**
     * The default provider builds a new DefaultBitmapLoader on every call. resetBitmapLoader
     * restores exactly this behaviour.
     */
    private static volatile IBitmapLoaderProvider bitmapLoaderProvider = new IBitmapLoaderProvider() {
        @Override
        public IBitmapLoader createBitmapLoader(Context context) {
            return new DefaultBitmapLoader(context);
        }

    };
    /**
     * Keyed by the caller's name, not the style file name. Loading again under the same name
     * replaces the entry. start registers "default" from "style.json".
     */
    private static HashMap<String, StyleProvider> styleManagers = new HashMap<String, StyleProvider>();
    private static volatile boolean largeSize = false;

    private MapEngine() {
    }

    /**
     * 是否为高清模式：由启动时传入的 largeModel 决定。
     */
    public static boolean isLargeSize() {
        return MapEngine.largeSize;
    }

    /**
     * 返回当前 appKey：由 {@link #start(Context, String)}、{@link #start(Context, String, boolean)}
     * 或 {@link #refreshAppKey(String)} 设置。
     */
    public static String appKey() {
        return appKeyValue;
    }

    /**
     * 清空内存中的数据源缓存。
     */
    public static void clearMemoryCache() {
        dataSourceCache.clear();
    }

    /**
     * 创建图片加载器（默认为 {@link DefaultBitmapLoader}）。
     */
    public static IBitmapLoader createBitmapLoader(Context context) {
        return bitmapLoaderProvider.createBitmapLoader(context);
    }

    /**
     * 创建数据源实例。
     *
     * @param context Android 上下文
     * @return 数据源
     * @throws IllegalArgumentException 未设置 appKey
     */
    public static IDataSource createDataSource(Context context) {
        // A null or empty key is rejected here, before any data source is built. start and
        // refreshAppKey themselves accept any value, including null.
        if (StringUtils.isEmpty(appKeyValue)) {
            throw new IllegalArgumentException("AppKey is null.Please Try call MapEngine.start(context,appKey)");
        }
        return IDataSourceFactory.createNewDataSource(context, appKeyValue, dataSourceCache);
    }

    /**
     * 主题数据源提供器.
     *
     * @param context the context
     * @return the map theme source
     */
    public static IMapThemeSource createMapThemeSource(Context context) {
        return new HttpMapThemeSource(context);
    }

    /**
     * 获取样式管理器.
     *
     * @param name the name
     * @return the style manager
     */
    public static StyleProvider getStyleManager(String name) {
        return styleManagers.get(name);
    }

    /**
     * 加载样式文件.
     *
     * @param context   the context
     * @param name      the name
     * @param styleName the style name
     */
    public static void loadStyle(Context context, String name, String styleName) {
        // A failed load is only logged and never thrown. Any provider already registered under the
        // name stays, so getStyleManager may return an older provider or null.
        try {
            StyleProvider provider = StyleLoader.load(context, styleName);
            styleManagers.put(name, provider);
        } catch (Exception e) {
            Log.e("MapEngine", "Could not load style " + name + ". Checkout the file is exists And available.");
        }

    }

    /**
     * 重设App Key（覆盖启动时配置）.
     *
     * @param appKey the app key
     */
    public static void refreshAppKey(String appKey) {
        appKeyValue = appKey;
    }

    /**
     * 重新载入指定样式文件.
     *
     * @param context   the context
     * @param name      the name
     * @param styleName the style name
     * @return 样式已注册时返回重新载入的结果；未注册时返回 false
     */
    public static boolean reloadStyle(Context context, String name, String styleName) {
        // Only a name that is already registered can be reloaded. The existing provider reloads in
        // place and the map entry is not replaced. An unknown name returns false.
        if (styleManagers != null && !styleManagers.isEmpty()
                && styleManagers.get(name) != null) {
            StyleProvider provider = styleManagers.get(name);
            return provider.loadStyle(context, styleName);
        }
        return false;
    }

    /**
     * 重置图片加载器为默认实现.
     */
    public static void resetBitmapLoader() {
        bitmapLoaderProvider = new IBitmapLoaderProvider() {
            @Override
            public IBitmapLoader createBitmapLoader(Context context) {
                return new DefaultBitmapLoader(context);
            }

        };
    }

    /**
     * 设置图片加载器 Provider.
     *
     * @param iBitmapLoaderProvider the i bitmap loader provider
     */
    public static void setBitmapLoaderProvider(IBitmapLoaderProvider iBitmapLoaderProvider) {
        // Rejecting null here means createBitmapLoader never has to deal with a missing provider.
        if (iBitmapLoaderProvider == null) {
            throw new NullPointerException("iBitmapLoaderProvider could not null.");
        }
        MapEngine.bitmapLoaderProvider = iBitmapLoaderProvider;
    }

    /**
     * 等同于 {@link #start(Context, String, boolean)} 且非高清模式（largeModel=false）。
     *
     * @param context Android 上下文
     * @param appKey  AppKey
     */
    public static void start(Context context, String appKey) {
        start(context, appKey, false);
    }

    /**
     * 启动地图 SDK：设置 AppKey 与高清模式标记，并加载默认 style。
     *
     * @param context    Android 上下文，用于加载样式文件
     * @param appKey     AppKey
     * @param largeModel true 表示高清模式
     */
    public static void start(Context context, String appKey, boolean largeModel) {
        // The key and mode are set before the style loads, so a style failure leaves them in place
        // and start never throws for it.
        appKeyValue = appKey;
        MapEngine.largeSize = largeModel;
        loadStyle(context, DEFAULT_STYLE_NAME, "style.json");
    }
}
