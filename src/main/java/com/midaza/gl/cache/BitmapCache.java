/*
 * Loads bitmaps on demand into an LruCache keyed by CacheKey and recycles each bitmap when it
 * leaves the cache. A get miss makes LruCache call create, which switches on the key's source type
 * to render text through TextBitmapBuilder, decode an app resource, or load a file or asset
 * through BitmapUtils. Because sizeOf is not overridden, LruCache counts every entry as 1, so
 * maxSize is a number of bitmaps, not bytes.
 */
package com.midaza.gl.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.LruCache;

import com.midaza.gl.util.BitmapUtils;
import com.midaza.gl.util.TextBitmapBuilder;

/**
 * 位图缓存
 */
public class BitmapCache extends LruCache<CacheKey, Bitmap> {

    /**
     * Used for resource and asset lookups and held for the whole life of the cache.
     */
    private Context context;

    public BitmapCache(Context context, int maxSize) {
        super(maxSize);
        this.context = context;
    }

    /**
     * 生成文本位图
     */
    private Bitmap renderText(TextOption textCacheOption) {
        if (textCacheOption == null) {
            return null;
        }
        TextBitmapBuilder builder = new TextBitmapBuilder(textCacheOption.text);

        if (textCacheOption.enableOutLine) {
            builder.enableStroke().setStrokeColor(textCacheOption.outLineColor).setStrokeWidth(textCacheOption.outLineWidth * 2);
        }
        builder.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        builder.setTextSize(textCacheOption.textSize * 2);
        builder.setTextColor(textCacheOption.textColor);
        builder.setBackgroundColor(textCacheOption.backGroundColor);
        if (textCacheOption.iconProvide != null) {
            builder.setIcon(textCacheOption.iconProvide.provideBitmap());
        }

        return builder.build();
    }

    /**
     * 创建位图
     */
    protected Bitmap createBitmap(CacheKey cacheKey) {
        if (cacheKey == null)
            return null;

        switch (cacheKey.type) {
            case TEXT:
                return renderText(cacheKey.getTextOption());
            case RESOURCE:
                // RESOURCE keys carry a resource id; FILE and ASSETS use path.
                return BitmapFactory.decodeResource(context.getResources(), cacheKey.resourceId);
            case FILE:
                return BitmapUtils.loadFileBitmap(cacheKey.path);
            case ASSETS:
                return BitmapUtils.loadAssetBitmap(context, cacheKey.path);
            default:
                return null;
        }
    }

    /**
     * 移除元素后回收位图
     */
    protected void onItemRemoved(boolean evicted, CacheKey cacheKey, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, cacheKey, oldValue, newValue);
        oldValue.recycle();
    }

    @Override
    protected Bitmap create(CacheKey key) {
        return createBitmap(key);
    }

    @Override
    protected void entryRemoved(boolean evicted, CacheKey key, Bitmap oldValue, Bitmap newValue) {
        onItemRemoved(evicted, key, oldValue, newValue);
    }
}
