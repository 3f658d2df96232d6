/*
 * An image view that works as an overlay cell. It carries a map coordinate and a floor id, starts
 * with a built-in bitmap decoded from an embedded string, and places its bottom-center on the
 * screen point it is given. Chainable setters configure the click listener, coordinate, floor and
 * image. A jump animation lifts the view and brings it back by offsetting it from the top recorded
 * at the last layout.
 */
package com.midaza.gl.overlay.impl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.overlay.OverlayCell;
import com.midaza.gl.util.BitmapDecoder;

public class SimpleImageMarker extends ImageView implements OverlayCell {
    /**
     * Top edge from the last layout, used as the resting height that the jump animation returns
     * to.
     */
    private int baseTop;
    /**
     * Null until set; OverlayController drops a cell whose coordinate is null when it refreshes.
     */
    private Coordinate geoCoordinate = null;
    /**
     * Empty by default, and OverlayController hides cells with an empty floor id, so a floor must
     * be set before the marker can appear.
     */
    private String floorId = "";

    public SimpleImageMarker(Context context) {
        super(context);
        // The default image is decoded from the embedded string by BitmapDecoder; image() can
        // replace it.
        setImageBitmap(BitmapDecoder.decode("iVBORw0KGgoAAAANSUhEUgAAAFsAAACACAMAAABTEeVHAAABZVBMVEUAAAAAAAAAAADwU1MAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADwU1PwU1PwU1MAAADvUlLvUlLuUlLwU1PwU1ODLS3vUlLrUVHwU1PhTU0AAAAAAAAAAADrUVHoUFDlT0/pUVHwU1PwU1PwU1OiODheICBHGBgaCQnuUlLwU1MAAADlT0/wU1PrUVHwU1PwU1PwU1PjTk7cTEzwU1PwU1POR0fmT0/wU1PIRUW8QUHwU1PjTk7wU1MwEREOBQUAAADwU1PvUlLwU1PkTk7wU1PdTEznUFDZS0vmT0/wU1PVSUnQSEjwU1PiTk7wU1PwU1PiTk6pOjqNMDBqJCTwU1PwU1PwU1MAAADwU1PwU1PwU1PvUlLYS0vAQkLwU1O3Pz+xPT2bNjbwU1PgTU3wU1PwU1PwU1PwU1PqUVHYS0vdTEzKRUXCQ0PhTk6zPj7gTU3gTU2WNDTwU1ONMTGtPDx2KSnwU1NTE43IAAAAdnRSTlMAQD79LTUQOygdFwMJfBcJ+vfx6dVs9PGHSSQNB+3p4N3NpYyBWlFFRDo4LSAdB+Dc2su7tLOvqqibdGthS0MxLikS3dDPycjEwb+3r6WblIyHcl9QSjQhEA0DyMOgnpWPfGZlXVRAJ+PFsq6hlJKFhHhoX0Q5olhBoQAAA6xJREFUaN612IlaEzEUhuGTTltau0gLtmURKSgFBRFBRUTZEXDBBRQFZRHBffdcv9NYwhIYZiZ/3gs4zzyZL2mm5EN2ome0VFocHBp6WOrMLL3oSxNEujtz6xof1lBe/DVOhia7a3N1+XJpl8J7kelnT4NbKyEndzh8qmuZVxTYuJp82vSRgNOvdjrsW+MSBbDUyIF0ZP0/NAfVv0y+7M5zCBnyoaeBQxk6fa9u5zik+T7yNsrhTWfJyxab6O+lk71nM+WT13wnz4bmTxre18DGHtPxBhlglI5TYoTcOOl2GGP1tX6INDLIiDY7wyiFo/uzt8Awn+iwxwz0B//YykILHbDIUL9pX2+OodaS8EiUXFermj3NYBsJqulxGGxG7L3OTkZznkdr273McOu1B59gvDURpaptxmu7GzlLROm3bMEzUW28t8wWbIioukihDYtIC9FogS1YENVFKbENA6K6KB1sQ1GIyym6xTbkhRBxesg2FEV1wafZBsed3UyNbIU7O2FxdkzNxq9JHQ2xDQU521LfcnYn2zDlzo7QiMMWXBcuWrZyDt6QsyeshHJbrsmKlU2/KWfTCOMVu2Qn1MN4A0LuS5psYLhh4YrKiz3cOeFKyE9ttLaKkOc30Sv4ogyLqjPkQt9+6uWS1MlL+DhjzYiqMfUpj3RRzm4mqZuRLtyTs+P03yr6seX1BP/gUxW1JBLyBvRTuORVs6avwCAPhKoE/Y1Zf0nUNs6+lX6G+CKkGB20jOmvoj+26ybmO0eKpeiQbB70E7y/b/bdYVPnu4SUIM0sG3oqpMhZ0lypN77wSC/pGF8RacsXqbvazgbeqBd5rCbjo1W9SN1Nw7TlT5mCivyB0HYkKvJiLe0oeZiFpa274sDS1j0xSZu8pdthaeuaEGnDIj+npw2JXE/b27tgp/ZdlbYfs4C0EZHf19NGRZ57rtL2Kf0hwFeq1EIKKvIBPW1U5M5e2ikKIFv0dSHxStvsJG9Tp3ZAc3yqi/7SDnFdUad2kgL74fPUHqPgXrf7SjsSJwUV+VRFpR3GIx+n9uVWCiWbB6Qd/CRvU6d2aHOwtHUTjvepnSQD371P7RR5CXVdua1fSFCRXxBa2qjIVdopMjR5no/4rNI2dgeXtm4OmLb3deWjSdre15Wc113b8CT/ptIG6T7497PUTDCP4GnrkQ+rtIGa5PD7FZU20t/1mYVNodLGigklSWBxNTpGcM1CpQ2XqlNp48Xl8GiKbGhNjiX8l/0Pjribj0UZfh8AAAAASUVORK5CYII="));
    }

    public SimpleImageMarker(Context context, Coordinate geoCoordinate, String floorId) {
        this(context);
        this.geoCoordinate = geoCoordinate;
        this.floorId = floorId;
    }

    /**
     * Returns this so calls chain, e.g. new
     * SimpleImageMarker(ctx).coordinate(c).floorId(f).click(l).
     */
    public SimpleImageMarker click(View.OnClickListener listener) {
        this.setOnClickListener(listener);
        return this;
    }

    public SimpleImageMarker coordinate(Coordinate coordinate) {
        this.geoCoordinate = coordinate;
        return this;
    }

    public SimpleImageMarker floorId(String floorId) {
        this.floorId = floorId;
        return this;
    }

    @Override
    public String getFloorId() {
        return this.floorId;
    }

    @Override
    public Coordinate getGeoCoordinate() {
        return geoCoordinate;
    }

    public SimpleImageMarker image(@DrawableRes int resId) {
        this.setImageResource(resId);
        // Returns the marker itself, the same as returning this.
        return SimpleImageMarker.this;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Records the laid-out top as the resting position for jumps.
        baseTop = top;
    }

    @Override
    public void position(double[] screenCoordinate) {
        // Anchors the view's bottom-center on the point; for a 40×60 view at screen (200, 300), x
        // = 200 − 20 = 180 and y = 300 − 60 = 240.
        this.setX((float) screenCoordinate[0] - this.getWidth() / 2.0F);
        this.setY((float) screenCoordinate[1] - this.getHeight());
    }

    public void startJumpAnimation() {
        // Jumps 50 pixels up and back down over one second, and plays once.
        startJumpAnimation(50, 1000L, false);
    }

    public void startJumpAnimation(final int jumpHeight, long duration, final boolean loop) {
        // Each cycle animates 0 up to jumpHeight and back down to 0.
        ValueAnimator animator = ValueAnimator.ofInt(0, jumpHeight, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Moves the view by the gap between the wanted top (baseTop − value) and its
                // current top; for example, baseTop 100, value 20 and top 100 give an offset of
                // −20, which lifts the view to 80.
                SimpleImageMarker.this.offsetTopAndBottom(baseTop - value - getTop());
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // The animator repeats forever, and a non-looping run is cancelled at its first
                // repeat, so it plays one cycle.
                if (!loop) {
                    animation.cancel();
                }
            }
        });
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }
}
