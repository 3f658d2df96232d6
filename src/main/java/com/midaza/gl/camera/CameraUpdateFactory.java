/*
 * Builds CameraUpdate values of two kinds through the two CameraUpdateImpl constructors. Absolute
 * updates use the four-argument constructor, where -1 marks an unset bearing, skew angle or zoom
 * and skew and zoom are passed through MapEngine limits. Gesture updates use the five-argument
 * constructor, which stores deltas unchanged and zeros the parts not being moved. Either kind
 * becomes a CameraPosition through CameraPosition.Builder, reading it with getCameraPosition or
 * getCameraPositionGesture.
 */
package com.midaza.gl.camera;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.util.MathUtils;

public final class CameraUpdateFactory {

    /**
     * 镜头移动Gestrue偏移量
     * @param dx
     * @param dy
     * @return
     */
    public static CameraUpdate moveGesture(float dx, float dy) {
        // dx and dy become x and y, while the bearing, skew and zoom deltas stay zero.
        return new CameraUpdateImpl(dx, dy, 0, 0, 0);
    }

    /**
     * 镜头设置
     * @param cameraPosition
     * @return
     */
    public static CameraUpdate newCameraPosition(@NonNull CameraPosition cameraPosition) {
        // Copies only the absolute fields: x and y of a gesture position are dropped, and its null
        // target passes through as null.
        return new CameraUpdateImpl(cameraPosition.bearing, cameraPosition.target, cameraPosition.skewAngle, cameraPosition.zoom);
    }

    /**
     * 镜头中心更新
     * @param target
     * @return
     */
    public static CameraUpdate newTarget(@NonNull Coordinate target) {
        // Only the target is set; -1 leaves bearing, skew angle and zoom unset.
        return new CameraUpdateImpl(-1, target, -1, -1);
    }

    /**
     * 镜头更新  中心和缩放级别
     * @param target
     * @param zoom
     * @return
     */
    public static CameraUpdate newTargetZoom(@NonNull Coordinate target, double zoom) {
        return new CameraUpdateImpl(-1, target, -1, zoom);
    }

    /**
     * 镜头更新  中心，缩放级别，俯视角，旋转角度
     * @param target
     * @param zoom
     * @param skewAngle
     * @param rotationAngle
     * @return
     */
    public static CameraUpdate newTargetZoom(@NonNull Coordinate target, double zoom, double skewAngle, double rotationAngle) {
        return new CameraUpdateImpl( rotationAngle, target, skewAngle, zoom);
    }

    /**
     * 旋转角度
     * @param bearing
     * @return
     */
    public static CameraUpdate rotation(double bearing) {
        // The target is null, so a rotation-only update carries no center.
        return new CameraUpdateImpl(bearing, null, -1, -1);
    }

    /**
     * 旋转角度变化量
     * @param angDelta
     * @return
     */
    public static CameraUpdate rotationGesture(double angDelta) {
        // The five-argument order is (x, y, bearing, skewAngle, zoom), so angDelta lands in
        // bearing.
        return new CameraUpdateImpl(0, 0, angDelta,  0 , 0);
    }

    /**
     * 俯视角度
     * @param skewAngle
     * @return
     */
    public static CameraUpdate skewAngle(double skewAngle) { return new CameraUpdateImpl(-1, null, skewAngle, -1);
    }

    /**
     * 俯视角度偏移量
     * @param skewAngleDelta
     * @return
     */
    public static CameraUpdate skewAngleGesture(double skewAngleDelta) {
        // The fourth slot is skewAngle, so the delta is stored there with everything else zero.
        return new CameraUpdateImpl(0 ,0 , 0, skewAngleDelta,  0);
    }

    /**
     * 缩放级别
     * @param zoom
     * @return
     */
    public static CameraUpdate zoom(double zoom) {
        return new CameraUpdateImpl(-1, null, -1, zoom);
    }

    /**
     * 缩放级别变化量
     * @param zoomDelta
     * @return
     */
    public static CameraUpdate zoomGesture(double zoomDelta) {
        // The fifth slot is zoom; like every gesture delta, it bypasses the range limits applied
        // by the four-argument constructor.
        return new CameraUpdateImpl(0,0,0,0,zoomDelta);
    }



    /**
     * CameraUpdate的实现类
     */
    static final class CameraUpdateImpl implements CameraUpdate{

        /**
         * CameraPosition.Builder reads these fields through the getters; in absolute updates -1
         * means unset, while in gesture updates they hold deltas.
         */
        private final Coordinate target;
        private final double bearing;
        private final double zoom;
        private final double skewAngle;
        private final float x;
        private final float y;


        public Coordinate getTarget() {
            return target;
        }

        public double getBearing() {
            return bearing;
        }

        public double getZoom() {
            return zoom;
        }

        public double getSkewAngle() {
            return skewAngle;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }



        /**
         * 构造方法
         * @param bearing 旋转角度
         * @param target 中心
         * @param skewAngle 俯视角度
         * @param zoom 缩放级别
         */
        CameraUpdateImpl(double bearing, Coordinate target, double skewAngle, double zoom) {
            this.x = 0;
            this.y = 0;
            this.bearing = bearing;
            this.target = target;
            // The skew angle goes through MathUtils.rangeOrDefault with -1 as the default and the
            // MapEngine skew limits.
            this.skewAngle = MathUtils.rangeOrDefault(skewAngle, -1, MapEngine.MINIMUM_SKEW_ANGLE, MapEngine.MAXIMUM_SKEW_ANGLE);
            // -1 is kept as it is, so the unset marker is never passed to clamp; any other zoom is
            // clamped to the MapEngine zoom range.
            this.zoom = (zoom == -1) ? zoom : MathUtils.clamp(zoom, MapEngine.MINIMUM_ZOOM_LEVEL, MapEngine.MAXIMUM_ZOOM_LEVEL);
        }

        /**
         *  构造方法
         * @param x 手势偏移量x
         * @param y 手势偏移量y
         * @param bearing 旋转角度
         * @param skewAngle 俯视角度
         * @param zoom 缩放级别
         */
        CameraUpdateImpl(float x, float y, double bearing, double skewAngle, double zoom) {
            // Values are stored raw, with no limits, because they are offsets rather than
            // positions; the target is always null here.
            this.x = x;
            this.y = y;
            this.bearing = bearing;
            this.skewAngle = skewAngle ;
            this.zoom = zoom;
            this.target = null;
        }


        @Override
        public CameraPosition getCameraPosition() {
            // Built from this update, with x and y dropped.
            return new CameraPosition.Builder(this).buildTargetPosition();
        }


        @Nullable
        @Override
        public CameraPosition getCameraPositionGesture() {
            // Built from this update, with the target dropped.
            return new CameraPosition.Builder(this).buildGesturePosition();
        }
    }
}
