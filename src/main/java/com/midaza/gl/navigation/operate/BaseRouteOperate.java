/*
 * Provides the shared plumbing for route requests: a listener that receives either an error or the
 * ordered route parts, plus helpers that subclasses call to report results. notifyError and
 * onSuccess post to a Handler on the main looper, so the listener runs on the UI thread whichever
 * thread produced the result. checkParams instead reports on the caller's thread. Subclasses call
 * navigate first for floor-id validation and then do the routing themselves. After release,
 * anything already posted is removed and anything posted later is dropped.
 */
package com.midaza.gl.navigation.operate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.util.LogUtils;

import java.util.List;

/**
 * 路由 操作基类
 *
 */

public abstract class BaseRouteOperate {

    /**
     * Receives the outcome of a navigate call: either an exception carrying an error code, or the
     * parts in route order.
     */
    public interface NavigateListener {

        void onError(NavigateException exception);

        void onSuccess(List<PartInfo> parts);

    }


    protected final String appKey;
    /**
     * Subclass constructors overwrite this so that log lines name the concrete class.
     */
    protected String tag = "BaseRouteOperate";
    private NavigateListener listener = null;
    /**
     * Created bound to the main looper and set to null by release, which is why postToMain checks
     * it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public BaseRouteOperate(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Once release has nulled the handler, the runnable is silently discarded.
     */
    private void postToMain(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }

    }

    /**
     * Only the floor ids are checked; coordinates pass as given. The start floor is checked first,
     * so when both are empty only FROM_FLOOR_ERROR is reported. The error goes straight to the
     * listener on the calling thread, not through the main handler.
     */
    private boolean checkParams(double sx, double sy, String sFloorId, double dx, double dy, String dFloorId) {
        NavigateException exception = null;
        if (TextUtils.isEmpty(sFloorId)) {
            exception = new NavigateException(NavigateException.FROM_FLOOR_ERROR);
        }
        if (exception == null && TextUtils.isEmpty(dFloorId)) {
            exception = new NavigateException(NavigateException.TO_FLOOR_ERROR);
        }


        if (exception == null) {
            return true;
        }

        LogUtils.logDebug(tag, exception.getMsg());
        if (listener != null) {
            listener.onError(exception);
        }

        return false;

    }

    /**
     * Maps altitude to a floor number in bands of 5 with no zero above ground. For example, 0 and
     * 4.9 give 1, 5 gives 2, -3 gives ceil(-0.6) = 0, and -5 and -9.9 give -1.
     */
    protected int toFloorHeight(double altitude) {
        if (altitude >= 0) {
            return (int) Math.floor(altitude / 5) + 1;
        }
        return (int) Math.ceil(altitude / 5);
    }


    public void release() {
        listener = null;
        // Removes callbacks that are already posted, so no result queued before release reaches a
        // listener afterwards.
        this.handler.removeCallbacksAndMessages(null);
        this.handler = null;
    }


    /**
     * Validation only. On failure the error has already been reported, and subclasses must not
     * route.
     */
    public void navigate(double sx, double sy, String sFloorId, double dx, double dy, String dFloorId) {
        if (!checkParams(sx, sy, sFloorId, dx, dy, dFloorId)) {
            return;
        }
    }

    /**
     * Logs at once on the calling thread. The listener is read only when the posted runnable runs,
     * so a listener cleared in between receives nothing.
     */
    protected void notifyError(int errorCode) {
        final NavigateException exception = new NavigateException(errorCode);
        LogUtils.logDebug(tag, exception.getMsg());
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(exception);
                }
            }
        });

    }

    public void setListener(NavigateListener listener) {
        this.listener = listener;
    }

    /**
     * The same list instance is handed to the listener on the main thread.
     */
    protected void onSuccess(final List<PartInfo> parts) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(parts);
                }
            }
        });
    }


}
