package com.midaza.gl.plugin.text;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Glide bitmap transformation that hands subclasses the bound context and bitmap pool.
 * {@link #bind(Context)} must be called before Glide uses it.
 */
public abstract class BaseTransition implements Transformation<Bitmap> {
    private Context context;
    private BitmapPool pool;

    public BaseTransition() {
    }

    public BaseTransition bind(Context context) {
        this.context = context.getApplicationContext();
        this.pool = Glide.get(context).getBitmapPool();
        return this;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        Bitmap result = transform(context, pool, source, outWidth, outHeight);
        // The same bitmap keeps its resource; a new one is wrapped for Glide.
        if (result == source) {
            return resource;
        }
        return BitmapResource.obtain(result, pool);
    }

    protected abstract Bitmap transform(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);

    @Override
    public abstract String getId();
}
