/*
 * Each Glide request goes through a SimpleTarget made by newTarget, and the targets list is the
 * one piece of shared state: newTarget adds to it, a finished load removes from it, and cancelAll
 * clears it. All three run on the main thread, either from a post or from a Glide callback, so the
 * list is never touched from two threads. Text and asset loads skip Glide and call the callback
 * before the method returns, on whatever thread called them. Lifecycle hooks are posted as well,
 * so they run after any loads already queued on the main thread.
 */
package com.midaza.gl.plugin.obj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.text.TextTransition;
import com.midaza.gl.util.BitmapUtils;
import com.midaza.gl.util.TextBitmapBuilder;

import java.util.ArrayList;

/**
 * Default bitmap loader: text bitmaps are built at once, asset URLs are read from the assets and
 * every other URL goes through Glide on the main thread. Every bitmap handed out is a fresh one
 * owned by the caller.
 */
public class DefaultBitmapLoader implements IBitmapLoader {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Context context;

    /**
     * Glide's into() must be called on the main thread, so that work is posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Glide targets still loading; only touched on the main thread.
     */
    private final ArrayList<SimpleTarget<Bitmap>> targets = new ArrayList<>();

    public DefaultBitmapLoader(Context context) {
        // The application context keeps a long-lived loader from holding an Activity, and ties
        // Glide requests to the app's lifecycle.
        this.context = context.getApplicationContext();
    }

    @Override
    public void loadWithText(TextOption option, CallBack callBack) {
        // Bad input goes to the callback instead of being thrown, so callBack must not be null.
        if (option == null || TextUtils.isEmpty(option.text)) {
            callBack.onLoadError(new IllegalArgumentException("text is empty."));
            return;
        }
        // Built as TextTransition does: text size and stroke width doubled.
        TextBitmapBuilder builder = new TextBitmapBuilder(option.text);
        if (option.enableOutLine) {
            builder.enableStroke().setStrokeColor(option.outLineColor).setStrokeWidth(option.outLineWidth * 2.0F);
        }
        // Example: textSize 14 is drawn at 28.
        builder.setTextSize(option.textSize * 2.0F);
        builder.setTextColor(option.textColor);
        builder.setBackgroundColor(option.backGroundColor);
        callBack.onLoadSuccess(builder.build());
    }

    @Override
    public void loadIconText(final TextOption option, final String url, final boolean useCache, final int width,
                             final int height, final CallBack callBack) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // When useCache is false, skipMemoryCache(true) makes Glide decode the image again
                // on each call; bind must run before into() so the transform has its context and
                // pool.
                BitmapRequestBuilder<String, Bitmap> request = Glide.with(context).load(url).asBitmap()
                        .override(width, height)
                        .skipMemoryCache(!useCache)
                        .transform(new TextTransition(true, option).bind(context));
                request.into(newTarget(callBack));
            }
        });
    }

    @Override
    public void loadWithUrl(final String url, final int width, final int height, final CallBack callBack) {
        if (url != null && url.startsWith(ASSET_PREFIX)) {
            Bitmap bitmap = BitmapUtils.loadAssetBitmap(context, url.substring(ASSET_PREFIX.length()));
            // A null bitmap is reported as an error and never passed to createScaledBitmap.
            if (bitmap == null) {
                callBack.onLoadError(new IllegalArgumentException("Could not load " + url));
                return;
            }
            // createScaledBitmap can return the source itself when the size already matches, so
            // the source is recycled only when a new bitmap was made; recycling it in the other
            // case would hand the caller a dead bitmap.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            callBack.onLoadSuccess(scaled);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(context).load(url).asBitmap().override(width, height).into(newTarget(callBack));
            }
        });
    }

    /**
     * Called on the main thread.
     */
    private SimpleTarget<Bitmap> newTarget(final CallBack callBack) {
        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // Removing the target once it finishes leaves only requests still in flight in the
                // list for cancelAll.
                targets.remove(this);
                // Glide may reuse its own bitmap, so the caller gets a copy.
                callBack.onLoadSuccess(resource.copy(resource.getConfig(), false));
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                targets.remove(this);
                // Glide may pass a null exception, so an IllegalStateException is sent in its
                // place and onLoadError always gets a non-null exception.
                callBack.onLoadError(e != null ? e : new IllegalStateException("bitmap load failed."));
            }
        };
        targets.add(target);
        return target;
    }

    @Override
    public void cancelAll() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SimpleTarget<Bitmap> target : new ArrayList<>(targets)) {
                    // Glide.clear cancels the pending request and frees its resources; the loop
                    // walks a copy, and the list is emptied afterwards.
                    Glide.clear(target);
                }
                targets.clear();
            }
        });
    }

    @Override
    public void onResume() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(context).resumeRequests();
            }
        });
    }

    @Override
    public void onPause() {
        // Pausing acts on every Glide request made with the application context, not only on
        // requests from this loader.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(context).pauseRequests();
            }
        });
    }

    @Override
    public void onDestroy() {
        cancelAll();
    }

    @Override
    public void onLowMemory() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // clearMemory empties Glide's memory cache and bitmap pool for the whole app, and
                // it must run on the main thread, so it is posted.
                Glide.get(context).clearMemory();
            }
        });
    }
}
