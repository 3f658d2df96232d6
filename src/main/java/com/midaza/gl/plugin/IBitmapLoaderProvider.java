/*
 * Factory that creates an IBitmapLoader for a given context.
 */
package com.midaza.gl.plugin;

import android.content.Context;

/**
 * 图片加载器 Provider
 */
public interface IBitmapLoaderProvider {

    IBitmapLoader createBitmapLoader(Context context);
}
