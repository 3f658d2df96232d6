// Stand-in for the GL host: GLSurfaceView's own GL thread and EGL surface, which Robolectric lacks
// (details below).
package com.example.standin;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the GL host: android.opengl.GLSurfaceView's own GL thread and its EGL surface,
 * which Robolectric does not provide. It runs the renderer the way that thread would, without EGL
 * (GLES20 calls stay Robolectric's no-ops): on one dedicated thread named "GLThread n" it calls
 * onSurfaceCreated once the view is attached and laid out with a non-zero size, then
 * onSurfaceChanged with that size (again on each later size change) and one frame; queued events
 * run in order; onDrawFrame follows each requestRender (back to back in RENDERMODE_CONTINUOUSLY).
 * onPause/onResume pause and resume frames. The holder callbacks get surfaceCreated when the
 * surface appears and surfaceDestroyed only on detach, when the thread stops after its queue has
 * drained. An exception thrown by the renderer or an event ends the thread, as on a device; it
 * is kept and rethrown by the next waitForIdle.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

    private static final AtomicInteger threadCount = new AtomicInteger(1);
    private static final List<Host> liveHosts = new CopyOnWriteArrayList<>();

    @RealObject
    private GLSurfaceView realView;

    private GLSurfaceView.Renderer renderer;
    private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private Host host;
    private boolean listenersAdded;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
        host = new Host(renderer);
        if (!listenersAdded) {
            listenersAdded = true;
            realView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    onLaidOut(right - left, bottom - top);
                }
            });
            realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    onAttached();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    onDetached();
                }
            });
        }
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        Host h = host;
        if (h != null) {
            h.wake();
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        Host h = host;
        if (h != null) {
            h.queue(r);
        }
    }

    @Implementation
    protected void requestRender() {
        Host h = host;
        if (h != null) {
            h.requestFrame();
        }
    }

    @Implementation
    protected void onPause() {
        Host h = host;
        if (h != null) {
            h.setPaused(true);
        }
    }

    @Implementation
    protected void onResume() {
        Host h = host;
        if (h != null) {
            h.setPaused(false);
        }
    }

    // The view's own holder callbacks: the surface is driven by the layout here, not by them.
    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void onAttached() {
        if (renderer != null && host == null) {
            host = new Host(renderer);
            if (realView.getWidth() > 0 && realView.getHeight() > 0) {
                onLaidOut(realView.getWidth(), realView.getHeight());
            }
        }
    }

    private void onDetached() {
        Host h = host;
        host = null;
        if (h != null) {
            h.exitAfterQueue();
            if (h.surfaceShown) {
                for (SurfaceHolder.Callback callback : callbacks()) {
                    callback.surfaceDestroyed(getFakeSurfaceHolder());
                }
            }
        }
    }

    /**
     * Frames drawn by the current GL thread.
     */
    public int getFramesDrawn() {
        Host h = host;
        return h == null ? 0 : h.frames;
    }

    /**
     * True while the GL thread has no queued event and no frame pending.
     */
    public boolean isIdle() {
        Host h = host;
        return h == null || h.idle();
    }

    /**
     * Waits up to timeoutMillis for the GL thread to become idle and tells whether it did. It
     * rethrows what ended the thread. Work the thread posts to the main looper runs only when the
     * caller idles that looper.
     */
    public boolean waitForIdle(long timeoutMillis) throws InterruptedException {
        Host h = host;
        return h == null || h.waitForIdle(timeoutMillis);
    }

    private void onLaidOut(int width, int height) {
        Host h = host;
        if (h == null || width <= 0 || height <= 0) {
            return;
        }
        if (!h.surfaceShown) {
            h.surfaceShown = true;
            for (SurfaceHolder.Callback callback : callbacks()) {
                callback.surfaceCreated(getFakeSurfaceHolder());
                callback.surfaceChanged(getFakeSurfaceHolder(), android.graphics.PixelFormat.RGB_565, width, height);
            }
        }
        h.setSize(width, height);
    }

    private List<SurfaceHolder.Callback> callbacks() {
        return new ArrayList<>(getFakeSurfaceHolder().getCallbacks());
    }

    /**
     * Stops every GL thread between tests.
     */
    @Resetter
    public static void reset() {
        for (Host h : liveHosts) {
            h.exitNow();
        }
        liveHosts.clear();
    }

    /**
     * One GL thread and its state, from the renderer being set (or the view re-attached) to detach.
     */
    private final class Host implements Runnable {
        private final Object lock = new Object();
        private final GLSurfaceView.Renderer glRenderer;
        private final Thread thread;
        private final List<Runnable> events = new ArrayList<>();
        private volatile boolean surfaceShown;
        private int width;
        private int height;
        private boolean sizeChanged;
        private boolean created;
        private boolean paused;
        private boolean frameRequested;
        private boolean busy;
        private boolean exitWhenDrained;
        private boolean exitNow;
        private boolean exited;
        private Throwable failure;
        private volatile int frames;

        Host(GLSurfaceView.Renderer glRenderer) {
            this.glRenderer = glRenderer;
            thread = new Thread(this, "GLThread " + threadCount.getAndIncrement());
            thread.setDaemon(true);
            liveHosts.add(this);
            thread.start();
        }

        void queue(Runnable r) {
            synchronized (lock) {
                if (exitWhenDrained || exited) {
                    return;
                }
                events.add(r);
                lock.notifyAll();
            }
        }

        void requestFrame() {
            synchronized (lock) {
                frameRequested = true;
                lock.notifyAll();
            }
        }

        void setPaused(boolean paused) {
            synchronized (lock) {
                this.paused = paused;
                if (!paused) {
                    frameRequested = true;
                }
                lock.notifyAll();
            }
        }

        void setSize(int width, int height) {
            synchronized (lock) {
                if (created && width == this.width && height == this.height) {
                    return;
                }
                this.width = width;
                this.height = height;
                sizeChanged = true;
                lock.notifyAll();
            }
        }

        void wake() {
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Lets the thread run what is queued, then ends it and waits for it (not when called on the
         * thread itself).
         */
        void exitAfterQueue() {
            synchronized (lock) {
                exitWhenDrained = true;
                lock.notifyAll();
            }
            join();
        }

        void exitNow() {
            synchronized (lock) {
                exitNow = true;
                lock.notifyAll();
            }
            join();
        }

        private void join() {
            if (Thread.currentThread() == thread) {
                return;
            }
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private boolean surfaceReady() {
            return created && !sizeChanged;
        }

        private boolean framePending() {
            return surfaceReady() && !paused
                    && (frameRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        boolean idle() {
            synchronized (lock) {
                return exited || (!busy && !sizeChanged && (!surfaceReady() || events.isEmpty()) && !framePending());
            }
        }

        boolean waitForIdle(long timeoutMillis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            synchronized (lock) {
                while (true) {
                    if (failure != null) {
                        Throwable t = failure;
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException) t;
                        }
                        if (t instanceof Error) {
                            throw (Error) t;
                        }
                        throw new RuntimeException(t);
                    }
                    if (idle()) {
                        return true;
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return false;
                    }
                    lock.wait(left);
                }
            }
        }

        @Override
        public void run() {
            try {
                loop();
            } catch (Throwable t) {
                synchronized (lock) {
                    failure = t;
                }
            } finally {
                synchronized (lock) {
                    exited = true;
                    busy = false;
                    events.clear();
                    lock.notifyAll();
                }
                liveHosts.remove(this);
            }
        }

        private void loop() throws InterruptedException {
            while (true) {
                boolean create = false;
                int changedWidth = 0;
                int changedHeight = 0;
                Runnable event = null;
                boolean draw = false;
                synchronized (lock) {
                    busy = false;
                    lock.notifyAll();
                    while (true) {
                        if (exitNow) {
                            return;
                        }
                        if (sizeChanged) {
                            create = !created;
                            created = true;
                            sizeChanged = false;
                            changedWidth = width;
                            changedHeight = height;
                            // One frame follows each onSurfaceChanged.
                            frameRequested = true;
                            break;
                        }
                        if (surfaceReady() && !events.isEmpty()) {
                            event = events.remove(0);
                            break;
                        }
                        if (exitWhenDrained) {
                            return;
                        }
                        if (framePending()) {
                            frameRequested = false;
                            draw = true;
                            break;
                        }
                        lock.wait();
                    }
                    busy = true;
                }
                if (changedWidth > 0) {
                    if (create) {
                        glRenderer.onSurfaceCreated(null, null);
                    }
                    glRenderer.onSurfaceChanged(null, changedWidth, changedHeight);
                } else if (event != null) {
                    event.run();
                } else if (draw) {
                    glRenderer.onDrawFrame(null);
                    frames++;
                }
            }
        }
    }
}
