/*
 * Static helpers that turn Base64 PNG text into a bitmap and turn density-independent pixels into
 * whole device pixels.
 */
package com.midaza.gl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapDecoder {

    private BitmapDecoder() {
    }

    /**
     * A Base64-encoded PNG to a bitmap.
     */
    public static Bitmap decode(String base64Png) {
        byte[] bytes = Base64.decode(base64Png, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
