/*
 * Base for gesture trackers, holding the Context they are built with.
 */
package com.midaza.gl.gestures;

import android.content.Context;

public abstract class BaseGesture {

    protected final Context context;

    public BaseGesture(Context context) {
        this.context = context;
    }
}
