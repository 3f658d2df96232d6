/*
 * Uploads a bitmap as a 2D GL texture with trilinear mipmap filtering and returns its id. It
 * returns 0 for a null or recycled bitmap, or when no texture name was generated. The bitmap is
 * recycled after upload unless told otherwise, and the 2D binding is reset to 0 before returning.
 */
package com.midaza.gl.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import static android.opengl.GLES20.*;

public class TextureUtils {

    public static int createTexture(Bitmap bitmap) {
        return createTexture(bitmap, false, true);
    }

    public static int createTexture(Bitmap bitmap, boolean recycle) {
        return createTexture(bitmap, false, recycle);
    }

    public static int createTexture(Bitmap bitmap, boolean repeat, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }

        int id = 0;

        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        id = textures[0];

        if (id == 0) {
            return 0;
        }

        glBindTexture(GL_TEXTURE_2D, id);

        // The GL_LINEAR_MIPMAP_LINEAR filter samples the mipmap chain that glGenerateMipmap builds
        // below; without that chain the texture is incomplete.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER,GL_LINEAR);
        if (repeat) {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
        }

        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            // Recycling comes after texImage2D has copied the pixels into GL.
            bitmap.recycle();
        }

        //create mipmap
        glGenerateMipmap(GL_TEXTURE_2D);
        glBindTexture(GL_TEXTURE_2D, 0);

        return id;
    }

    public static Bitmap loadBitmapResource(Context context, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decodeResource with inScaled set scales the image to the screen density.
        options.inScaled = true;
        final Resources resources = context.getResources();
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }

}
