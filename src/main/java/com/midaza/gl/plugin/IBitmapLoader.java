/*
 * Contract for making bitmaps from text options, icon URLs with text, or plain URLs, with results
 * sent through CallBack, plus cancelling and hooks for resume, pause, destroy and low memory.
 */
package com.midaza.gl.plugin;

import android.graphics.Bitmap;

import com.midaza.gl.cache.TextOption;

/**
 * 图片加载器：文字、图标加文字、URL 图片。Called from the GL and main threads.
 */
public interface IBitmapLoader {

    void loadWithText(TextOption option, CallBack callBack);

    void loadIconText(TextOption option, String url, boolean useCache, int width, int height, CallBack callBack);

    void loadWithUrl(String url, int width, int height, CallBack callBack);

    void cancelAll();

    void onResume();

    void onPause();

    void onDestroy();

    void onLowMemory();

    interface CallBack {

        void onLoadSuccess(Bitmap bitmap);

        void onLoadError(Exception e);
    }
}
