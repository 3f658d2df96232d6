/*
 * Keeps overlay views placed on screen to match their map coordinates and the map's current floor.
 * Cells are held as weak references in a list that is read and changed only on a background
 * HandlerThread. add, remove, clear and every refresh post their work there, and each view change
 * is posted back to the main thread or to the view itself. setContainer must be called before add
 * or remove, and refresh does nothing without a container or after destroy. Each refresh projects
 * every cell to screen coordinates and shows it only when it falls inside the container bounds.
 */
package com.midaza.gl.overlay;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.view.MapView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OverlayController implements OverlayManager<ViewGroup> {
    private MapView mapView;
    private ViewGroup container;
    private Rect visibleRect;
    /**
     * Weak references let a cell that is dropped elsewhere be collected; cleared entries are
     * pruned on the next refresh. The list is touched only on the worker thread, so a plain
     * ArrayList is used without locking.
     */
    private final List<WeakReference<OverlayCell>> cells;

    private static String TAG = OverlayController.class.getName();
    private HandlerThread workerThread;
    /**
     * Volatile because destroy() may clear it on one thread while refresh() reads it on another.
     */
    private volatile boolean alive = false;
    private final Handler mainHandler;
    private Handler workerHandler;
    /**
     * One shared instance lets refresh() drop a queued run before posting again, so a burst of
     * refresh calls collapses into a single pass.
     */
    private OverlayRefresher refresher;


    public OverlayController(MapView mapView) {
        this.cells = new ArrayList<>();
        this.mapView = mapView;
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = new HandlerThread("OverlayControllerThread");
        this.alive = true;
        this.refresher = new OverlayRefresher(this);
        // getLooper() needs a started thread, so start() must run before the worker Handler is
        // built.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Static, with only a weak link back, so a queued refresh does not keep the controller
     * reachable.
     */
    private static class OverlayRefresher implements Runnable {
        private WeakReference<OverlayController> controller;

        private OverlayRefresher(OverlayController controller) {
            this.controller = new WeakReference<>(controller);
        }

        @Override
        public void run() {

            // Ends quietly once the controller has been collected.
            if (controller == null || controller.get() == null) {
                return;
            }

            OverlayController overlay = controller.get();

            if (overlay.container == null || overlay.mapView == null) {
                return;
            }

            // Taken from the container's bounds at each refresh, so a container laid out or
            // resized later is followed.
            overlay.visibleRect = new Rect(overlay.container.getLeft(), overlay.container.getTop(), overlay.container.getRight(), overlay.container.getBottom());

            Iterator<WeakReference<OverlayCell>> iterator = overlay.cells.iterator();
            while (iterator.hasNext()) {
                WeakReference<OverlayCell> reference = iterator.next();
                final OverlayCell cell = reference.get();
                // Cells that have been garbage-collected are pruned here.
                if (cell == null) {
                    iterator.remove();
                    continue;
                }

                final Coordinate geoCoordinate = cell.getGeoCoordinate();

                // A cell without a coordinate is dropped from tracking; later refreshes skip it
                // unless it is added again.
                if (geoCoordinate == null) {
                    iterator.remove();
                    continue;
                }

                // Cells with no floor, or on a floor other than the map's current one, are hidden
                // but stay in the list.
                if (StringUtils.isEmpty(cell.getFloorId()) ||
                        !StringUtils.isEqual(overlay.mapView.getCurrentFloorId(), cell.getFloorId())) {
                    final View view = (View) cell;
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.INVISIBLE);
                        }
                    });
                    continue;
                }

                final Coordinate screenCoord = overlay.mapView.worldCoordinate2ScreenCoordinate(geoCoordinate);
                // When the map cannot project the point, the view keeps its earlier visibility and
                // position.
                if (null == screenCoord) {
                    continue;
                }

                if (cell instanceof View) {
                    // Screen coordinates are truncated to int before the bounds test; for example,
                    // (120.7, 40.2) is checked as (120, 40).
                    final boolean visible = overlay.visibleRect.contains((int) screenCoord.x, (int) screenCoord.y);
                    final View view = (View) cell;
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            if (visible) {
                                view.setVisibility(View.VISIBLE);
                                // Only visible cells are moved, and the move runs on the UI
                                // thread.
                                cell.position(new double[]{screenCoord.x, screenCoord.y});
                            } else {
                                view.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }

            }

        }
    }

    // Weak reference that compares by its referent, so the list can find a cell again
    private WeakReference<OverlayCell> wrap(final OverlayCell cell) {
        return new WeakReference<OverlayCell>(cell) {
            @Override
            public boolean equals(Object o) {
                // A cleared reference equals nothing, so a new wrap of a live cell never matches a
                // collected entry.
                if (get() == null) {
                    return false;
                }
                if (o instanceof WeakReference) {
                    WeakReference ref = (WeakReference) o;
                    return get().equals(ref.get());
                }
                return false;
            }

            @Override
            public int hashCode() {
                // Falls back to identity hashing once the referent is gone.
                return get() == null ? super.hashCode() : get().hashCode();
            }
        };
    }

    private void checkContainer() {
        if (container == null)
            throw new IllegalArgumentException("Container is null.Try call method<init>.");
    }

    @Override
    public int add(final OverlayCell cell) {
        // Only View cells can be shown; any other cell gets -1 and nothing is queued.
        if (!(cell instanceof View)) {
            return -1;
        }
        // Throws on the caller's thread if setContainer was never called.
        checkContainer();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                WeakReference<OverlayCell> reference = wrap(cell);
                // A cell that is already tracked is not added twice; a refresh is requested
                // instead.
                if (cells.contains(reference)) {
                    refresh();
                    return;
                }

                cells.add(reference);

                final View view = ((View) cell);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            container.addView(view);
                            // The view starts hidden until a refresh decides its visibility and
                            // position.
                            view.setVisibility(View.INVISIBLE);
                            OverlayController.this.refresh();
                        } catch (Exception e) {
                        }

                    }
                });

            }
        });

        // Returns 0 once the work is queued, whether or not the cell turns out to be new.
        return 0;
    }

    @Override
    public void refresh() {

        if (!alive) {
            return;
        }

        if (container == null) {
            return;
        }

        // Drops a refresh that is still queued, so at most one pass is pending.
        workerHandler.removeCallbacks(refresher);
        workerHandler.post(refresher);
    }

    @Override
    public void setContainer(ViewGroup container) {
        this.container = container;
        // Sets a fully transparent background (ARGB 0) on the container.
        this.container.setBackgroundColor(0x00000000);
    }

    @Override
    public int remove(final OverlayCell cell) {

        if (cell == null) {
            return -1;
        }

        if (!(cell instanceof View)) {
            return -1;
        }

        checkContainer();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                WeakReference<OverlayCell> reference = wrap(cell);
                // Cells that are not tracked are ignored.
                if (!cells.contains(reference)) {
                    return;
                }

                cells.remove(reference);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView((View) cell);
                    }
                });
            }
        });

        return 0;
    }

    @Override
    public void destroy() {
        // After this, refresh() returns at once; quitting the looper discards work that is still
        // queued.
        alive = false;

        try {
            workerThread.quit();
        } catch (Exception e) {

        }
    }

    @Override
    public int clear() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cells.size() == 0) {
                    return;
                }

                Iterator<WeakReference<OverlayCell>> iterator = cells.iterator();
                while (iterator.hasNext()) {
                    WeakReference<OverlayCell> reference = iterator.next();
                    final OverlayCell cell = reference.get();
                    if (cell == null) {
                        // Cleared entries are skipped and kept here; the next refresh prunes them.
                        continue;
                    }

                    // The view is removed from the container on the main thread, while its list
                    // entry is removed right away on the worker.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cell instanceof View) {
                                container.removeView((View) cell);
                            }
                        }
                    });

                    iterator.remove();
                }
            }
        });

        return 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the worker thread if the controller is finalized without destroy() having been
        // called.
        destroy();
    }
}
