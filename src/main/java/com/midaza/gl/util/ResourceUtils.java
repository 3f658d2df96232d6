/*
 * Looks up a dimen resource id by name in the app's own package; getIdentifier returns 0 when no
 * resource matches.
 */
package com.midaza.gl.util;

import android.content.Context;

public class ResourceUtils {

    public static int getDimenId(Context context, String name) {
        return context.getResources().getIdentifier(name, "dimen", context.getPackageName());
    }

}
