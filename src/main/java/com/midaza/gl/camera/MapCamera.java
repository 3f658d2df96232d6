/*
 * Keeps a 3D map camera as eye, target and up vectors, plus tilt, bearing and squared eye–target
 * distance, and from these builds a look-at view matrix and a combined bearing×tilt×scale matrix.
 * Direct moves (panBy, zoomByDelta, tiltBy, rotateBy, setLookAt) end in updateView, which pulls
 * the center back inside the bounds, rebuilds the view matrix and lighting, and notifies the
 * listener. animateTo and animateGesture pace frames every ANIMATION_FPS ms on a lazily started
 * HandlerThread and queue each frame's change through map.queueEvent. Any frame whose runnable is
 * no longer currentAnimation is dropped.
 */
package com.midaza.gl.camera;

import android.os.Handler;
import android.os.HandlerThread;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.render.light.LightingParams;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.util.GeometryUtils;
import com.midaza.gl.util.LogUtils;
import com.midaza.gl.util.MathUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 相机类
 */
public class MapCamera {

	/**
	 * 相机监听
	 */
	public interface CameraListener {
		void onCameraChanged(MapCamera camera);
	}

	/**
	 * Called from updateView after every camera change, including each animation frame and the
	 * first setup in the constructor.
	 */
	private final CameraListener listener;

	/**
	 * Rebuilt in place by updateView, so the instance returned by getViewMatrix keeps showing the
	 * current view.
	 */
	private final Matrix4 viewMatrix = new Matrix4();

	/**
	 * Starts 10 units straight above the origin; setup derives distanceSquared = 100 from this z.
	 */
	private Vector3 eye = new Vector3(0.f, 0.f, 10.0f);

	private Vector3 target = new Vector3(0.f, 0.f, 0.f);

	private Vector3 up = new Vector3(0.f, 1.f, 0.f);

	/**
	 * Uniform x/y scale of sqrt(distanceSquared) * scale, with z left at 1.
	 */
	private Matrix4 scaleMatrix = new Matrix4();

	/**
	 * Accumulated z-axis rotations: each bearing change premultiplies its step rotation onto this
	 * matrix.
	 */
	private Matrix4 bearingMatrix = new Matrix4();

	/**
	 * Rebuilt from the absolute tilt each time tilt changes.
	 */
	private Matrix4 tiltMatrix = new Matrix4();

	private Matrix4 combinedMatrix = new Matrix4();

	private LightingParams lighting;

	/**
	 * Degrees away from looking straight down; 0 puts the eye directly above the target. tiltBy
	 * and tiltByPixels clamp it to MINIMUM/MAXIMUM_SKEW_ANGLE.
	 */
	private float tilt = 0.f;

	/**
	 * Squared eye–target distance, used as the zoom value. Moves clamp it to the squares of
	 * MINIMUM_ZOOM_LEVEL and MAXIMUM_ZOOM_LEVEL.
	 */
	private double distanceSquared = 100.f;

	/**
	 * Degrees. rotateBy and rotateBearing wrap it once into [0, 360).
	 */
	private double bearing = 0;

	/**
	 * Created by ensureAnimThread on the first animation; quit by release.
	 */
	private HandlerThread animThread = null;

	private Handler animHandler = null;

	/**
	 * Multiplier applied to the distance in scaleMatrix.
	 */
	private float scale = 0.5f;

	/**
	 * Converts between geographic and map coordinates and runs queued events and render requests.
	 */
	private GLMapContext map;
	private CameraBounds bounds = null;
	/**
	 * Rectangle built lazily from bounds by clampToBounds; setBounds clears it so it is rebuilt.
	 */
	private Polygon boundsPolygon = null;

	/**
	 * Fields are set before setup, so the bounds already apply and the listener already receives
	 * the first onCameraChanged.
	 */
	public MapCamera(GLMapContext map, CameraBounds bounds, CameraListener listener, float scale) {
		this.listener = listener;
		this.scale = scale;
		this.map = map;
		this.bounds = bounds;
		setup();
	}

	/**
	 * 获得地图中心点地理坐标
	 */
	public com.midaza.gl.geometry.Coordinate getCenterCoordinate() {
		// Inverse of toMapX/toMapY: map units times mapScale plus offset. With targetX 2, mapScale
		// 0.5 and offsetX 100, x is 101.
		double x = (getTargetX()) * map.getMapScale() + map.getOffsetX();
		double y = (getTargetY()) * map.getMapScale() + map.getOffsetY();
		return new com.midaza.gl.geometry.Coordinate(x, y);
	}

	/**
	 * Only scaleMatrix is rebuilt here; combinedMatrix picks up the new scale at the next
	 * updateCombinedMatrix call.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		updateScaleMatrix();
	}

	private int animStep = 0;
	// The running animation. Starting another or stopping clears it, and a frame of any other
	// animation, even one already posted or queued, then does nothing.
	private volatile Runnable currentAnimation = null;

	/**
	 * Rotates the screen delta into map axes using the up vector's heading. Eye and target then
	 * shift by the same amount, so the view direction is kept. With up (0,1,0), d is 1, cosA 0 and
	 * sinA 1, so tx = -x and ty = y. The shift is scaled by eyeZ / (1800·cos tilt), so a higher or
	 * more tilted eye moves farther per pixel.
	 */
	public void panBy(float x, float y) {
		// A zero pan returns early, so the listener gets no call.
		if (x == 0 && y == 0) {
			return;
		}
		float d = (float) Math.sqrt(getUpX() * getUpX() + getUpY() * getUpY());
		float cosA = (float) (-getUpX() / d);
		float sinA = (float) (getUpY() / d);
		float cx = -x;
		float cy = y;
		float tx = cx * sinA - cy * cosA;
		float ty = cx * cosA + cy * sinA;
		float eyex = (float) (getEyeX() + tx * getEyeZ() / (1800 * Math.cos(Math.toRadians(tilt))));
		float eyey = (float) (getEyeY() + ty * getEyeZ() / (1800 * Math.cos(Math.toRadians(tilt))));
		float eyez = getEyeZ();
		float targetx = (float) (getTargetX() + tx * getEyeZ() / (1800 * Math.cos(Math.toRadians(tilt))));
		float targety = (float) (getTargetY() + ty * getEyeZ() / (1800 * Math.cos(Math.toRadians(tilt))));
		float targetz = getTargetZ();
		setEyeAndTarget(eyex, eyey, eyez, targetx, targety, targetz);
	}

	public void setEye(float eyeX, float eyeY, float eyeZ) {
		setLookAt(eyeX, eyeY, eyeZ, getTargetX(), getTargetY(), getTargetZ(), getUpX(), getUpY(), getUpZ());
	}

	public void setEyeAndTarget(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ) {
		setLookAt(eyeX, eyeY, eyeZ, targetX, targetY, targetZ, getUpX(), getUpY(), getUpZ());
	}

	/**
	 * Every setter funnels here. updateView may then move eye and target back inside the bounds,
	 * so values read back can differ from the arguments.
	 */
	public void setLookAt(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ, float upX, float upY, float upZ) {
		eye.set(eyeX, eyeY, eyeZ);
		target.set(targetX, targetY, targetZ);
		up.set(upX, upY, upZ);

		updateView();
	}

	/**
	 * Builds per-frame steps toward an absolute position. A field of -1 leaves that component
	 * unchanged. The target is converted with toMapX/toMapY, and zoom is squared because steps are
	 * taken on distanceSquared. ensureAnimThread cancels any running animation first.
	 */
	public void animateTo(CameraUpdate update, int timeInMillis, final CameraAnimCallback callback) {
		CameraPosition position = update.getCameraPosition();
		if (position == null) {
			return;
		}
		ensureAnimThread();

		// The frame count is timeInMillis divided by 16 ms (ANIMATION_FPS), rounded up. 300 ms
		// gives 18 remainder 12, so 19 frames. 0 ms gives 0 frames, and the runnable goes straight
		// to its end branch.
		final int count = (timeInMillis % MapEngine.ANIMATION_FPS == 0) ? timeInMillis / MapEngine.ANIMATION_FPS : timeInMillis / MapEngine.ANIMATION_FPS + 1; // 60hz
		float stepX = 0;
		float stepY = 0;
		if (position.target != null) {
			float x = (float) map.toMapX(position.target.x);
			float y = (float) map.toMapY(position.target.y);
			float deltaX = (x - getTargetX());
			float deltaY = (y - getTargetY());
			stepY = deltaY / count;
			stepX = deltaX / count;
		}

		double stepZoom = 0;

		// Zoom steps are linear in the squared distance, not in the distance itself.
		if (position.zoom != -1.) {
			double currentZoom = getDistanceSquared();
			double targetZoom = position.zoom * position.zoom;
			stepZoom = (targetZoom - currentZoom) / count;
		}
		double stepTilt = 0;

		if (position.skewAngle != -1.) {
			stepTilt = (position.skewAngle - getTilt()) / count;
		}

		double stepBearing = 0;

		// Turns the shorter way round: from 350 to 10, the diff is -340 % 360 = -340, which
		// becomes +20, so each frame adds 20 / count.
		if (position.bearing != -1.) {
			double fromBearing = getBearing();
			double toBearing = position.bearing;
			double diff = (toBearing - fromBearing) % 360.0;
			if (diff < -180) {
				diff = diff + 360.0;
			} else if (diff > 180) {
				diff = diff - 360.0;
			}
			stepBearing = diff / count;
		}

		final float stepX1 = stepX;
		final float stepY1 = stepY;
		final double stepZoom1 = stepZoom;
		final double stepTilt1 = stepTilt;
		final double stepBearing1 = stepBearing;

		final Runnable animation = new Runnable() {
			private int step = 0;

			@Override
			public void run() {
				// Stale frames do nothing after stopAnimation or after another animation has
				// started.
				if (currentAnimation != this) {
					return;
				}
				if (step < count) {
					// Camera changes are queued onto the render thread; this thread only paces the
					// frames every 16 ms. The frame's step is read here, before step moves on.
					final int frame = step;
					final Runnable self = this;
					map.queueEvent(new Runnable() {
						public void run() {
							if (currentAnimation != self) {
								return;
							}
							// Wraps the bearing for this frame once into [0, 360).
							double bearing = getBearing() + stepBearing1;
							if (bearing >= 360.0) {
								bearing = bearing - 360.0;
							} else if (bearing < 0.0) {
								bearing = bearing + 360.0;
							}

							// Ease-out: frame i moves stepX · 2(count - i)/(count + 1). The
							// weights count…1 sum to count(count+1)/2, so the total is exactly
							// deltaX. With count 3 the moves are 1.5, 1 and 0.5 steps.
							float dx = stepX1 * 2 * (count - frame) / (count + 1);
							float dy = stepY1 * 2 * (count - frame) / (count + 1);
							float targetX = getTargetX() + dx;
							float targetY = getTargetY() + dy;
							double distanceSquared = getDistanceSquared() + stepZoom1;
							// The vector for this bearing becomes the new up vector, and the eye
							// is placed on the opposite side of the target from it.
							Vector3 vector = Vector3.fromAngle(bearing);

							double frameTilt = getTilt() + stepTilt1;

							{
								// Clamps before the eye is rebuilt, so the eye lands exactly at
								// the zoom limit.
								distanceSquared = MathUtils.clamp(distanceSquared, Math.pow(MapEngine.MINIMUM_ZOOM_LEVEL, 2), Math.pow(MapEngine.MAXIMUM_ZOOM_LEVEL, 2));
								double magnitude = Math.sqrt(distanceSquared);
								double mr = vector.getX() * vector.getX() + vector.getY() * vector.getY();
								// Horizontal eye offset is magnitude·cos(90 - tilt), divided by
								// the length of the vector's xy part; eyeZ is magnitude·sin(90 -
								// tilt). At tilt 0, r is 0 and the eye sits directly above the
								// target.
								double r = Math.cos(Math.toRadians((90 - frameTilt))) * magnitude / Math.sqrt(mr);
								float eyeX = (float) (-vector.getX() * r + targetX);
								float eyeY = (float) (-vector.getY() * r + targetY);
								float eyeZ = (float) (magnitude * Math.sin(Math.toRadians((90 - frameTilt))));
								float z = MapCamera.this.getTargetZ();
								// stepBearing1 is passed as the rotation delta that applyAnimStep
								// premultiplies onto bearingMatrix.
								applyAnimStep(eyeX, eyeY, eyeZ, targetX, targetY, z, vector.getX(), vector.getY(), vector.getZ(), stepBearing1,
										distanceSquared, (float) frameTilt);
							}
						}
					});
					map.requestRender();
					// The runnable reposts itself until step reaches count; both happen on the
					// animation thread, so step is not shared with other threads.
					animHandler.postDelayed(this, MapEngine.ANIMATION_FPS);
					step++;
				} else {
					map.getLabelManager().setDirty(true);
					map.requestRender();
					if (callback != null)
						callback.onAnimEnd();
				}
			}
		};
		// Here onAnimStart runs on the caller's thread, before any frame.
		if (callback != null)
			callback.onAnimStart();
		// Set before posting so the first run passes its own guard.
		currentAnimation = animation;
		animHandler.post(animation);
	}

	/**
	 * 设置视角边界
	 */
	public void setBounds(CameraBounds bounds) {
		// The camera is not moved now; the new bounds apply at the next updateView.
		this.bounds = bounds;
		this.boundsPolygon = null;
	}

	/**
	 * 移动相机以显示两点之间的范围
	 */
	public void animateToBounds(final com.midaza.gl.geometry.Coordinate fromPoint, final com.midaza.gl.geometry.Coordinate toPoint, int millis,
			double minZoom, final CameraAnimCallback callback) {
		// Takes the larger of the x and y spans, converts it to map units by dividing by mapScale,
		// and multiplies it by tan 65° and a fixed factor to get the zoom distance. The target is
		// the midpoint: from (0,0) to (4,2), the span is 4 and the center is (2,1).
		double scalex = Math.abs(fromPoint.x - toPoint.x);
		double scaley = Math.abs(fromPoint.y - toPoint.y);
		double targetScale = Math.max(scalex, scaley);
		double tan = Math.tan(Math.toRadians(65.0));
		targetScale = targetScale / map.getMapScale() * tan * 0.8799999952316284;

		// At least one frame, so animateTo never gets a count of 0.
		int time = millis > MapEngine.ANIMATION_FPS ? millis : MapEngine.ANIMATION_FPS;
		final com.midaza.gl.geometry.Coordinate point = new com.midaza.gl.geometry.Coordinate(fromPoint.x + (toPoint.x - fromPoint.x) / 2.0,
				fromPoint.y + (toPoint.y - fromPoint.y) / 2.0);
		// minZoom -1 means no floor. Otherwise the zoom is at least minZoom and
		// MINIMUM_ZOOM_LEVEL.
		final double zoom = -1. != minZoom ? Math.max(Math.max(targetScale, minZoom), MapEngine.MINIMUM_ZOOM_LEVEL) : targetScale;
		animateTo(CameraUpdateFactory.newTargetZoom(point, zoom), time, callback);
	}

	/**
	 * Sphere-versus-frustum test using the camera's own eye, target and up. Depth is measured
	 * along the target-to-eye axis, and the eyeZ and targetZ arguments serve as its limits. The
	 * lateral offsets along the rebuilt up and side axes must lie within the cone half-width at
	 * that depth, plus radius·(1/cos half-angle) so that a sphere touching a slanted plane still
	 * counts. fov is the vertical angle in degrees, and aspectRatio widens the horizontal test.
	 */
	public boolean isVisible(Vector3 point, double radius, float eyeZ, float targetZ, float fov, float aspectRatio) {
		Vector3 cameraPO = Vector3.subtract(eye, point);

		Vector3 upAxis = Vector3.normalized(up);
		Vector3 forwardAxis = Vector3.subtract(eye, target);
		forwardAxis = Vector3.normalized(forwardAxis);
		float cameraPOLength = Vector3.dot(cameraPO, forwardAxis);

		Vector3 sideAxis = Vector3.cross(upAxis, forwardAxis);
		// Recomputed from forward and side so the three axes are mutually orthogonal.
		upAxis = Vector3.cross(forwardAxis, sideAxis);

		fov = (float) Math.toRadians(fov);
		double halfFovY = fov * 0.5f;
		float tanFovY = (float) Math.tan(halfFovY);
		float cosFovY = (float) (1.0 / Math.cos(halfFovY));

		float a = (float) Math.atan(tanFovY * aspectRatio);
		float cosFovX = (float) (1.0 / Math.cos(a));

		if (cameraPOLength > eyeZ + radius || cameraPOLength < targetZ - radius) {
			return false;
		}

		float cameraPlength = Vector3.dot(cameraPO, upAxis);
		{
			float tanBY = (float) (cosFovY * radius);
			if (cameraPlength > (cameraPOLength * tanFovY) + tanBY || cameraPlength < (-cameraPOLength * tanFovY) - tanBY) {
				return false;
			}
		}

		cameraPlength = Vector3.dot(cameraPO, sideAxis);
		{
			float tanBX = (float) (cosFovX * radius);
			if (cameraPlength > (cameraPOLength * tanFovY) * aspectRatio + tanBX || cameraPlength < (-cameraPOLength * tanFovY) * aspectRatio - tanBX) {
				return false;
			}
		}

		return true;
	}

	public double getDistanceSquared() {
		return distanceSquared;
	}

	/**
	 * Moves the eye along the eye-to-target line by delta·cos(tilt), capped at eyeZ so the eye
	 * never drops below the ground plane. At tilt 0 with the eye at (0,0,10) and delta 4, eyeZ
	 * becomes 6 and distanceSquared 36.
	 */
	public void zoomByDelta(float delta) {
		double stepZoom = delta * Math.cos(Math.toRadians(tilt));
		if (stepZoom > getEyeZ()) {
			stepZoom = getEyeZ();
		}
		float eyeZ = (float) (getEyeZ() - stepZoom);
		float eyeX = (float) (getEyeX() - ((getEyeX() - getTargetX()) * stepZoom / getEyeZ()));
		float eyeY = (float) (getEyeY() - ((getEyeY() - getTargetY()) * stepZoom / getEyeZ()));
		float dx = eyeX - getTargetX();
		float dy = eyeY - getTargetY();
		float dz = eyeZ;

		double distanceSquared = dx * dx + dy * dy + dz * dz;
		double magnitude = 0;
		if (distanceSquared >= Math.pow(MapEngine.MAXIMUM_ZOOM_LEVEL, 2)) {
			distanceSquared = Math.pow(MapEngine.MAXIMUM_ZOOM_LEVEL, 2);
			magnitude = MapEngine.MAXIMUM_ZOOM_LEVEL;
		} else if (distanceSquared <= Math.pow(MapEngine.MINIMUM_ZOOM_LEVEL, 2)) {
			distanceSquared = Math.pow(MapEngine.MINIMUM_ZOOM_LEVEL, 2);
			magnitude = MapEngine.MINIMUM_ZOOM_LEVEL;
		} else {
			magnitude = -1;
		}

		// Out of range: the eye is rebuilt from tilt and up at exactly the limit distance.
		if (magnitude != -1) {
			eyeZ = (float) (Math.sin(Math.toRadians(90 - tilt)) * magnitude);
			double r = magnitude * Math.cos(Math.toRadians(90 - tilt)) / Math.sqrt(getUpX() * getUpX() + getUpY() * getUpY());
			eyeX = (float) (-getUpX() * r + getTargetX());
			eyeY = (float) (-getUpY() * r + getTargetY());
		}

		// setEye notifies the listener before distanceSquared and the scale matrix are updated
		// below.
		setEye(eyeX, eyeY, eyeZ);
		this.distanceSquared = distanceSquared;

		updateScaleMatrix();
		updateCombinedMatrix();
	}

	/**
	 * Here the position holds deltas, not targets: x/y in screen units, plus zoom, tilt and
	 * bearing, where 0 means none. The pan is rotated into map axes as in panBy, and the zoom is
	 * capped as in zoomByDelta. Every delta is split by count into AnimParams. Frames weight them
	 * by (count - i), so the applied total is delta·(count+1)/2, further divided by unitSize for
	 * pan and by 5 for tilt.
	 */
	public void animateGesture(CameraUpdate update, int timeInMillis, final CameraAnimCallback callback) {
		CameraPosition position = update.getCameraPositionGesture();
		if (position == null) {
			return;
		}
		ensureAnimThread();

		final int count = (timeInMillis % MapEngine.ANIMATION_FPS == 0) ? timeInMillis / MapEngine.ANIMATION_FPS : timeInMillis / MapEngine.ANIMATION_FPS + 1; // 60hz

		float x = position.x;
		float y = position.y;

		double zoom = position.zoom;
		double tilt = position.skewAngle;
		double bearing = position.bearing;

		float tx = 0;
		float ty = 0;
		double tzoom = 0;
		double ttilt = 0;
		double tbearing = 0;

		if (x != 0 || y != 0) {
			float d = (float) Math.sqrt(getUpX() * getUpX() + getUpY() * getUpY());
			float cosA = (float) (-getUpX() / d);
			float sinA = (float) (getUpY() / d);
			float cx = -x;
			float cy = y;
			tx = cx * sinA - cy * cosA;
			ty = cx * cosA + cy * sinA;
		}

		if (zoom != 0) {
			tzoom = zoom * Math.cos(Math.toRadians(this.tilt));
			if (tzoom > getEyeZ()) {
				tzoom = getEyeZ();
			}
		}
		if (tilt != 0) {
			ttilt = tilt;
		}
		if (bearing != 0) {
			tbearing = bearing;
		}

		final AnimParams params = new AnimParams(count, tbearing / count, tx / count, ty / count, tzoom / count,
				ttilt / count);

		final Runnable animation = new AnimationRunnable(this, params, callback);
		currentAnimation = animation;
		animHandler.post(animation);

	}

	/**
	 * Per-frame gesture zoom with weight (count - step). Unlike zoomByDelta, the move is not
	 * capped at eyeZ.
	 */
	private void zoomBy(double minZoomDelta, int count, int step) {
		double distance = minZoomDelta * (count - step);
		float eyeZ = (float) (getEyeZ() - distance);
		float eyeX = (float) (getEyeX() - ((getEyeX() - getTargetX()) * minZoomDelta * (count - step) / getEyeZ()));
		float eyeY = (float) (getEyeY() - ((getEyeY() - getTargetY()) * minZoomDelta * (count - step) / getEyeZ()));
		float dx = eyeX - getTargetX();
		float dy = eyeY - getTargetY();
		float dz = eyeZ;

		double magnitude = 0;
		double distanceSquared = dx * dx + dy * dy + dz * dz;

		if (distanceSquared >= Math.pow(MapEngine.MAXIMUM_ZOOM_LEVEL, 2)) {
			distanceSquared = Math.pow(MapEngine.MAXIMUM_ZOOM_LEVEL, 2);
			magnitude = MapEngine.MAXIMUM_ZOOM_LEVEL;
		} else if (distanceSquared <= Math.pow(MapEngine.MINIMUM_ZOOM_LEVEL, 2)) {
			distanceSquared = Math.pow(MapEngine.MINIMUM_ZOOM_LEVEL, 2);
			magnitude = MapEngine.MINIMUM_ZOOM_LEVEL;
		} else {
			magnitude = -1;
		}

		if (magnitude != -1) {
			eyeZ = (float) (Math.sin(Math.toRadians(90 - this.tilt)) * magnitude);
			double r = magnitude * Math.cos(Math.toRadians(90 - this.tilt)) / Math.sqrt(getUpX() * getUpX() + getUpY() * getUpY());
			eyeX = (float) (-getUpX() * r + getTargetX());
			eyeY = (float) (-getUpY() * r + getTargetY());
		}

		setEye(eyeX, eyeY, eyeZ);
		this.distanceSquared = distanceSquared;

		updateScaleMatrix();
		updateCombinedMatrix();
	}

	/**
	 * Applies one precomputed animateTo frame. setLookAt runs first, so the listener sees the
	 * previous bearing, tilt and distance. Tilt is stored absolutely, bearing accumulates by the
	 * step, and combinedMatrix is rebuilt last.
	 */
	private void applyAnimStep(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ, float upX, float upY, float upZ,
			double bearingDelta, double distanceSquared, float tilt) {
		MapCamera camera = this;
		{
			camera.setLookAt(eyeX, eyeY, eyeZ, targetX, targetY, targetZ, upX, upY, upZ);
			camera.bearing += bearingDelta;
			camera.distanceSquared = distanceSquared;
			camera.tilt = tilt;

			camera.updateScaleMatrix();

			camera.bearingMatrix = new Matrix4().setRotation((float) bearingDelta, 0, 0, 1).multiply(camera.bearingMatrix);

			camera.tiltMatrix.setIdentity();
			camera.tiltMatrix.rotate(camera.tilt, 1, 0, 0);

			camera.updateCombinedMatrix();
		}
	}

	/**
	 * Rotates up about z by deltaBearing and swings the eye around the fixed target at the same
	 * distance and tilt. The bearing wraps once: 350 + 20 gives 10.
	 */
	public void rotateBy(float deltaBearing) {
		Vector4 up = new Vector4(getUpX(), getUpY(), getUpZ(), 1);
		Matrix4 matrix = new Matrix4();
		matrix.setRotation(deltaBearing, 0, 0, 1);
		up = matrix.transform(up);
		float upX = up.getX();
		float upY = up.getY();
		float upZ = up.getZ();

		double magnitude = Math.sqrt(distanceSquared);
		double mr = upX * upX + upY * upY;

		float r = (float) (Math.cos(Math.toRadians((90 - tilt))) * magnitude / Math.sqrt(mr));
		float eyeX = (float) (-upX * r + getTargetX());
		float eyeY = (float) (-upY * r + getTargetY());
		float eyeZ = (float) (magnitude * Math.sin(Math.toRadians((90 - tilt))));
		float targetX = getTargetX();
		float targetY = getTargetY();
		float targetZ = getTargetZ();
		setLookAt(eyeX, eyeY, eyeZ, targetX, targetY, targetZ, upX, upY, upZ);

		bearing += deltaBearing;
		if (bearing >= 360.0) {
			bearing = bearing - 360.0;
		} else if (bearing < 0.0) {
			bearing = bearing + 360.0;
		}

		bearingMatrix = matrix.multiply(bearingMatrix);
		updateCombinedMatrix();
	}

	/**
	 * Gesture version of rotateBy, with a decaying delta of step·(count - times).
	 */
	private void rotateBearing(double step, int count, int times) {
		float deltaBearing = (float) step * (count - times);
		Vector4 up = new Vector4(getUpX(), getUpY(), getUpZ(), 1);
		Matrix4 matrix = new Matrix4();
		matrix.setRotation(deltaBearing, 0, 0, 1);
		Vector4 tmp = matrix.transform(up);
		float upX = tmp.getX();
		float upY = tmp.getY();
		float upZ = tmp.getZ();

		double magnitude = Math.sqrt(distanceSquared);
		double mr = upX * upX + upY * upY;
		float r = (float) (Math.cos(Math.toRadians((90 - tilt))) * magnitude / Math.sqrt(mr));
		float eyeX = (float) (-upX * r + getTargetX());
		float eyeY = (float) (-upY * r + getTargetY());
		float eyeZ = (float) (magnitude * Math.sin(Math.toRadians((90 - tilt))));
		float targetX = getTargetX();
		float targetY = getTargetY();
		float targetZ = getTargetZ();
		setLookAt(eyeX, eyeY, eyeZ, targetX, targetY, targetZ, upX, upY, upZ);

		bearing += deltaBearing;
		if (bearing >= 360.0) {
			bearing = bearing - 360.0;
		} else if (bearing < 0.0) {
			bearing = bearing + 360.0;
		}
		bearingMatrix = matrix.multiply(bearingMatrix);
		updateCombinedMatrix();
	}

	/**
	 * The deltas arrive already rotated into map axes by animateGesture, so no up-vector rotation
	 * happens here.
	 */
	private void panByPixels(float x, float y, int count, int times) {
		float unitSize = MapEngine.isLargeSize() ? 1.0f : 2.0f;
		// Gesture steps decay linearly: step i moves (count - i) times the delta, halved unless
		// isLargeSize. With count 10 and unitSize 2, a pan covers tx*11/4 in total.
		float factor = (count - times) / unitSize;
		float deltaX = x * factor;
		float deltaY = factor * y;

		float newx = (float) (getEyeX() + (deltaX * getEyeZ()) / (1800 * Math.cos(Math.toRadians(tilt))));
		float newy = (float) (getEyeY() + (deltaY * getEyeZ()) / (1800 * Math.cos(Math.toRadians(tilt))));
		float newz = getEyeZ();
		float targetx = (float) (getTargetX() + (deltaX * getEyeZ()) / (1800 * Math.cos(Math.toRadians(tilt))));
		float targety = (float) (getTargetY() + (deltaY * getEyeZ()) / (1800 * Math.cos(Math.toRadians(tilt))));
		float targetz = getTargetZ();

		setEyeAndTarget(newx, newy, newz, targetx, targety, targetz);
	}

	public float getUpX() {
		return up.getX();
	}

	public float getUpY() {
		return up.getY();
	}

	public float getUpZ() {
		return up.getZ();
	}

	/**
	 * Keeps the distance and up direction and swings the eye vertically. With distance 10 and tilt
	 * 30, the eye sits 5 units back horizontally and 8.66 up.
	 */
	public void tiltBy(float delta) {
		if (delta == 0)
			return;

		tilt = MathUtils.clampFloat(tilt + delta, MapEngine.MINIMUM_SKEW_ANGLE, MapEngine.MAXIMUM_SKEW_ANGLE);

		double magnitude = (float) Math.sqrt(distanceSquared);
		double mr = getUpX() * getUpX() + getUpY() * getUpY();
		double r = Math.cos(Math.toRadians((90 - tilt))) * magnitude / Math.sqrt(mr);
		float eyeX = (float) (-getUpX() * r + getTargetX());
		float eyeY = (float) (-getUpY() * r + getTargetY());
		float eyeZ = (float) (magnitude * Math.sin(Math.toRadians((90 - tilt))));
		setEye(eyeX, eyeY, eyeZ);

		tiltMatrix.setIdentity();
		tiltMatrix.rotate(tilt, 1, 0, 0);
		updateCombinedMatrix();
	}

	/**
	 * Gesture tilt: each frame adds step·(count - times)/5, clamped.
	 */
	private void tiltByPixels(double step, int count, int times) {
		float deltaTilt = (float) step * (count - times) / 5.0f;
		tilt = MathUtils.clampFloat(tilt + deltaTilt, MapEngine.MINIMUM_SKEW_ANGLE, MapEngine.MAXIMUM_SKEW_ANGLE);

		double magnitude = (float) Math.sqrt(distanceSquared);
		double mr = getUpX() * getUpX() + getUpY() * getUpY();
		double r = Math.cos(Math.toRadians((90 - tilt))) * magnitude / Math.sqrt(mr);
		float eyeX = (float) (-getUpX() * r + getTargetX());
		float eyeY = (float) (-getUpY() * r + getTargetY());
		float eyeZ = (float) (magnitude * Math.sin(Math.toRadians((90 - tilt))));
		setEye(eyeX, eyeY, eyeZ);

		tiltMatrix.setIdentity();
		tiltMatrix.rotate(tilt, 1, 0, 0);
		updateCombinedMatrix();
	}

	public float getEyeX() {
		return eye.getX();
	}

	public float getEyeY() {
		return eye.getY();
	}

	public float getEyeZ() {
		return eye.getZ();
	}

	public float getTargetX() {
		return target.getX();
	}

	public float getTargetY() {
		return target.getY();
	}

	public float getTargetZ() {
		return target.getZ();
	}

	public Matrix4 getViewMatrix() {
		return viewMatrix;
	}

	public Matrix4 getCombinedMatrix() {
		return combinedMatrix;
	}

	public float getTilt() {
		return tilt;
	}

	public double getBearing() {
		return bearing;
	}

	/**
	 * The lighting is created before updateView, because updateLighting returns early while it is
	 * null.
	 */
	private void setup() {
		distanceSquared = eye.getZ() * eye.getZ();
		updateScaleMatrix();
		updateCombinedMatrix();

		lighting = new LightingParams();
		lighting.setLightDirection(new Vector3(1f, 1f, 0.5f));
		lighting.setLightAmbient(new Vector4(0.7f, 0.7f, 0.7f, 1f));
		lighting.setLightDiffuse(new Vector4(0.8f, 0.8f, 0.8f, 1f));
		lighting.setLightSpecular(new Vector4(1f, 1f, 1f, 1f));
		lighting.setMaterialAmbient(new Vector4(0.5f, 0.5f, 0.5f, 1f));
		lighting.setMaterialDiffuse(new Vector4(1f, 1f, 1f, 1f));
		lighting.setMaterialSpecular(new Vector4(1f, 1f, 1f, 1f));
		updateView();
	}

	/**
	 * The light direction's xy comes from the up vector transformed by the matrix, and z is set so
	 * the light stands 48° above horizontal. With up (0,1,0), dz is tan 48°, about 1.11.
	 */
	private void updateLighting() {
		if (lighting == null) {
			return;
		}
		// Update directional lighting parameters as the camera moves.
		Vector4 lightingDirection = new Matrix4().setRotation(0.f, 0.f, 0.f, 1f).transform(new Vector4(getUpX(), getUpY(), getUpZ(), 1f));
		float dx = lightingDirection.getX();
		float dy = lightingDirection.getY();
		float dz = (float) ((float) Math.sqrt(dx * dx + dy * dy) * Math.tan(Math.toRadians(48.f)));
		lighting.setLightDirection(new Vector3(dx, dy, dz));
	}

	/**
	 * Must be re-run after any of bearing, tilt or scale changes.
	 */
	private void updateCombinedMatrix() {
		combinedMatrix = bearingMatrix.multiply(tiltMatrix.multiply(scaleMatrix));
	}

	/**
	 * With distanceSquared 100 and scale 0.5, the matrix scales x and y by 5.
	 */
	private void updateScaleMatrix() {

		float dist = (float) (Math.sqrt(distanceSquared) * scale);
		scaleMatrix.setIdentity();
		scaleMatrix.scale(dist, dist, 1);
	}

	/**
	 * Clamping comes first so the view matrix and the listener see the corrected position.
	 */
	private void updateView() {

		clampToBounds();
		viewMatrix.setLookAt(eye, target, up);
		updateLighting();
		if (listener != null) {
			listener.onCameraChanged(this);
		}
	}

	/**
	 * Tests the geographic center against the bounds rectangle. If it lies outside, the target
	 * moves to the first nearest point, and the eye is rebuilt from distance, tilt and up. It
	 * writes eye and target directly rather than through setLookAt, which would call updateView
	 * again.
	 */
	private void clampToBounds() {
		if (bounds == null || !bounds.isValid()) {
			return;
		}
		if (boundsPolygon == null) {
			boundsPolygon = GeometryUtils.createRectangle(MapEngine.GEOMETRY_FACTORY, bounds.getTopLeft().toJTSCoordinate(), bounds
					.getBottomRight().toJTSCoordinate());
		}
		Point point = MapEngine.GEOMETRY_FACTORY.createPoint(getCenterCoordinate().toJTSCoordinate());
		if (boundsPolygon.contains(point)) {
			return;
		}

		Coordinate[] nearPoints = GeometryUtils.nearestPoints(boundsPolygon, point);
		if (nearPoints == null || nearPoints.length == 0) {
			return;
		}
		LogUtils.logError("此时需要把相机移动回去");
		LogUtils.logError("位置是 : " + nearPoints[0]);

		float x = (float) map.toMapX(nearPoints[0].x);
		float y = (float) map.toMapY(nearPoints[0].y);// 获得三维坐标
		double disX = x - getTargetX();
		double disY = y - getTargetY();
		float targetx = (float) (getTargetX() + disX);
		float targety = (float) (getTargetY() + disY);
		float targetz = getTargetZ();

		double magnitude = Math.sqrt(getDistanceSquared());
		float eyez = (float) (Math.sin(Math.toRadians((90 - tilt))) * magnitude);
		double r = magnitude * Math.cos(Math.toRadians((90 - tilt))) / Math.sqrt(getUpX() * getUpX() + getUpY() * getUpY());
		float eyex = (float) (-getUpX() * r + targetx);
		float eyey = (float) (-getUpY() * r + targety);

		eye.set(eyex, eyey, eyez);
		target.set(targetx, targety, targetz);
	}

	public LightingParams getLighting() {
		return lighting;
	}

	/**
	 * Drops the pending frames on the animation thread. Clearing currentAnimation makes
	 * already-queued render events return early. onAnimEnd is not called.
	 */
	public void stopAnimation() {
		if (animHandler != null)
			animHandler.removeCallbacksAndMessages(null);
		animStep = 0;
		currentAnimation = null;
	}

	/**
	 * Called at each animation start. If a handler already exists, the previous animation is
	 * cancelled.
	 */
	private void ensureAnimThread() {
		if (animThread == null) {
			animThread = new HandlerThread("Camera Animation Thread");
			animThread.start();
		}

		if (animHandler == null) {
			animHandler = new Handler(animThread.getLooper());
		} else {
			stopAnimation();
		}
	}

	/**
	 * Removes pending frames and quits the animation looper. Exceptions are swallowed.
	 */
	public void release() {
		try {
			if (animHandler != null) {
				animHandler.removeCallbacksAndMessages(null);
			}
			if (animThread != null) {
				animThread.quit();
			}
		} catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Holds the camera weakly, so pending posts do not keep it reachable. A cleared reference ends
	 * the animation.
	 */
	private static final class AnimationRunnable implements Runnable {
		final WeakReference<MapCamera> cameraRef;
		final CameraAnimCallback callback;
		final AnimParams params;
		private int step = 0;

		/**
		 * Makes onAnimStart fire once, on the first run, on the animation thread.
		 */
		private AtomicBoolean started = new AtomicBoolean(false);

		AnimationRunnable(MapCamera camera, AnimParams animParams, CameraAnimCallback animCallback) {
			cameraRef = new WeakReference<>(camera);
			callback = animCallback;
			params = animParams;
		}

		@Override
		public void run() {
			MapCamera camera = cameraRef.get();
			if (camera == null || camera.currentAnimation != this) {
				// Abort animation if our camera was garbage collected or has moved on.
				return;
			}
			if (started.compareAndSet(false, true)) {
				if (callback != null)
					callback.onAnimStart();
			}

			GLMapContext map = camera.map;

			// For each frame, the nonzero components are applied in this order: pan, zoom, tilt,
			// bearing.
			if (step < params.count) {
				// Queue event. The frame's step is read here, before step moves on.
				final int frame = step;
				map.queueEvent(new Runnable() {
					@Override
					public void run() {
						MapCamera camera = cameraRef.get();
						if (camera == null || camera.currentAnimation != AnimationRunnable.this) {
							return;
						}
						if (params.xDelta != 0 || params.yDelta != 0) {
							camera.panByPixels(params.xDelta, params.yDelta, params.count, frame);
						}
						if (params.zoomDelta != 0) {
							camera.zoomBy(params.zoomDelta, params.count, frame);
						}
						if (params.tiltDelta != 0) {
							camera.tiltByPixels(params.tiltDelta, params.count, frame);
						}
						if (params.bearingDelta != 0) {
							camera.rotateBearing(params.bearingDelta, params.count, frame);
						}
					}
				});
				map.requestRender();
				camera.animHandler.postDelayed(this, MapEngine.ANIMATION_FPS);
				step++;
			} else {
				map.getLabelManager().setDirty(true);
				map.requestRender();
				if (callback != null)
					callback.onAnimEnd();
			}
		}
	}

	/**
	 * Per-frame base deltas. Frame i scales each by (count - i).
	 */
	private static final class AnimParams {
		final int count;
		final double bearingDelta;
		final float xDelta;
		final float yDelta;
		final double zoomDelta;
		final double tiltDelta;

		AnimParams(int count, double bearingDelta, float xDelta, float yDelta, double zoomDelta, double tiltDelta) {
			this.count = count;
			this.bearingDelta = bearingDelta;
			this.xDelta = xDelta;
			this.yDelta = yDelta;
			this.zoomDelta = zoomDelta;
			this.tiltDelta = tiltDelta;
		}
	}

}
