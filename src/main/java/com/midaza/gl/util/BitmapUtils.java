/*
 * Decodes bitmaps either from the app's bundled assets or from a file path, and returns null
 * instead of throwing when the source cannot be opened.
 */
package com.midaza.gl.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * 从Asset目录加载Bitmap
     *
     * @param context 上下文
     * @param fileName bitmap名称
     * @return bitmap
     */
    public static Bitmap loadAssetBitmap(Context context, String fileName) {
        AssetManager manager = context.getResources().getAssets();
        Bitmap bitmap=null;
        InputStream inputStream;
        try {
            inputStream = manager.open(fileName);
            bitmap= BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            // An asset that cannot be opened is reported as null rather than as an exception, so
            // callers must check the result.
            return null;
        }
        return bitmap;
    }

    public static Bitmap loadFileBitmap(String filePath) {
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);
        // A missing file gives null before any decoding is tried.
        if (!file.exists()) {
            return null;
        }

        return BitmapFactory.decodeFile(filePath);
    }
}
