/*
 * Turns text options and icon URLs into TextSprites through an IBitmapLoader. Each path asks the
 * loader for a bitmap. On success it queues a Runnable on the map context, where TextSprite.create
 * builds the texture and buffer, and then passes the sprite to listener.onLoaded. Loader errors go
 * to listener.onError. loadIcon chooses the path: with no option it loads a URL-only icon;
 * otherwise it loads an icon-plus-text bitmap at double size, falling back to text alone on error
 * or on a non-positive size.
 */
package com.midaza.gl.label.sprite;

import android.content.Context;
import android.graphics.Bitmap;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.plugin.IBitmapLoader;

public final class TextSpriteLoader {
    private IBitmapLoader loader;
    public TextSpriteLoader(Context context, IBitmapLoader loader) {
        this.loader = loader;
    }
    public void loadText(final GLMapContext context, final Coordinate position, final TextOption option,
                         final Listener listener, final float pivotX, final float pivotY,final String type) {
        // Text bitmaps are turned into sprites at scale 0.5.
        this.loader.loadWithText(option, new IBitmapLoader.CallBack() {
            @Override
            public void onLoadError(Exception e) {
                listener.onError(e);
            }
            @Override
            public void onLoadSuccess(final Bitmap bitmap) {
                context.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // A null or recycled bitmap still yields a sprite, with state -1, and that
                        // sprite is passed to onLoaded.
                        TextSprite sprite = TextSprite.create(context, position, bitmap, 0.5f, pivotX, pivotY,type);
                        listener.onLoaded(sprite);
                    }
                });
            }
        });
    }
    public void loadIcon(final GLMapContext context, final Coordinate position, String url, int width, int height,
                         boolean useCache, final TextOption option, final Listener listener, final float pivotX, final float pivotY,final String type) {
        // With no text option only the URL is loaded; a zero or negative width or height reports
        // IllegalArgumentException instead.
        if (option == null) {
            if (width > 0 && height > 0) {
                loadUrl(context, url, width, height, position, listener, pivotX, pivotY,type);
            } else {
                listener.onError(new IllegalArgumentException("icon width or height is less than zero."));
            }
            return;
        }
        if (width > 0 && height > 0) {
            // Requests twice the size; sprite creation at scale 0.5 brings it back. Example: 32x32
            // requests 64x64, giving a 32x32 quad.
            loader.loadIconText(option, url, useCache, (int) (2f * width),
                    (int) (2f * height),
                    new IBitmapLoader.CallBack() {
                        @Override
                        public void onLoadError(Exception e) {
                            // An icon failure is not reported; it falls back to text alone, and
                            // only errors on that path reach onError.
                            loadText(context, position, option, listener, pivotX, pivotY,type);
                        }

                        @Override
                        public void onLoadSuccess(final Bitmap bitmap) {
                            context.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    TextSprite sprite = TextSprite.create(context, position, bitmap, 0.5f,
                                            pivotX, pivotY,type);
                                    listener.onLoaded(sprite);
                                }
                            });
                        }
                    });
        } else {
            // Without a positive size the URL is ignored and only the text is rendered.
            loadText(context, position, option, listener, pivotX, pivotY,type);
        }
    }
    public void loadUrl(final GLMapContext context, String url, int width, int height,
                        final Coordinate position, final Listener listener, final float pivotX, final float pivotY,final String type) {
        loader.loadWithUrl(url, width, height, new IBitmapLoader.CallBack() {
            @Override
            public void onLoadError(Exception e) {
                listener.onError(e);
            }

            @Override
            public void onLoadSuccess(final Bitmap bitmap) {
                context.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // URL icons keep their bitmap size (scale 1).
                        TextSprite sprite = TextSprite.create(context, position, bitmap, 1f, pivotX, pivotY,type);
                        listener.onLoaded(sprite);
                    }
                });
            }
        });
    }
    /**
     * onLoaded runs inside the event queued on the map context; onError is called directly from
     * the loader callback or from loadIcon.
     */
    public interface Listener {
        void onLoaded(final AbstractSprite sprite);

        void onError(Throwable error);
    }
}
