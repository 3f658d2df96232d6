package com.midaza.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.MapCamera;
import com.midaza.gl.camera.MapCamera.CameraListener;
import com.midaza.gl.dispatch.Dispatcher;
import com.midaza.gl.dispatch.impl.TaskDispatcher;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.label.LabelManager;
import com.midaza.gl.render.light.LightingParams;
import com.midaza.gl.style.StyleProvider;
import com.midaza.gl.util.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GLMapContext implements CameraListener {
    private CameraBounds cameraLimits;
    private MapCamera camera;
    private CameraListener cameraListener;
    private Context context;
    private Matrix4 projectionMatrix = new Matrix4();
    private Matrix4 modelViewMatrix = new Matrix4();
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * The Field of view.
     */
    private float fieldOfView = 50.0f;
    /**
     * The Near plane.
     */
    private float nearPlane = 0.1f;
    /**
     * The Far plane.
     */
    private float farPlane = 100.0f;
    private double nearZ;
    private double nearW;
    private double farW;
    private double farZ;
    private Matrix4 viewProjectionMatrix = new Matrix4();
    private float mapScale = 60.0f;
    /**
     * Normalized map coordinates are (world - offset) / mapScale. For example, world 1120 with
     * offset 1000 and scale 60 gives 2.0.
     */
    private double offsetX = 0;
    private double offsetY = 0;
    private Dispatcher dispatcher;
    private StyleProvider styleManager;
    private LabelManager labelManager;
    /**
     * The Viewport ratio.
     */
    private float viewportRatio = 0.5f;
    /**
     * Depth testing is only toggled on a state change. The flag matches GL state only while depth
     * testing is switched through these two methods.
     */
    private AtomicBoolean depthTestEnabled = new AtomicBoolean(false);

    /**
     * -100 marks "never set", so the first call always reaches glLineWidth.
     */
    private float lineWidth = -100.0f;

    /**
     * OpenGL渲染上下文，继承本类即可与OpenGL对接.
     *
     * @param context      the context
     * @param styleManager the style manager
     */
    public GLMapContext(Context context, StyleProvider styleManager) {
        this.cameraListener = null;
        this.cameraLimits = null;
        this.context = context;
        this.labelManager = new LabelManager();
        this.dispatcher = new TaskDispatcher();
        this.styleManager = styleManager;
        createCamera();
    }

    private void updateViewBounds() {
        // Projects view depths -1 and -10. Their z and w are kept as the near and far values
        // screenToMap uses to rebuild clip-space points. They are only meaningful after
        // onSurfaceChanged.
        Vector4 nearPoint = projectionMatrix.transform(new Vector4(0, 0, -1.0f, 1.0f));
        Vector4 farPoint = projectionMatrix.transform(new Vector4(0, 0, -10.0f, 1.0f));
        nearZ = nearPoint.getZ();
        nearW = nearPoint.getW();
        farZ = farPoint.getZ();
        farW = farPoint.getW();
    }

    private void createCamera() {
        this.camera = new MapCamera(this, this.cameraLimits, this, this.viewportRatio);
    }

    private void updateViewProjectionMatrix(MapCamera camera) {
        if (camera == null) {
            camera = this.camera;
        }
        this.viewProjectionMatrix = this.projectionMatrix.multiply(camera.getViewMatrix());
    }

    /**
     * 开启3d的Depth Test.
     */
    public void enableDepthTest() {
        if (depthTestEnabled.compareAndSet(false, true)) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
    }

    /**
     * 关闭3d的Depth Test.
     */
    public void disableDepthTest() {
        if (depthTestEnabled.compareAndSet(true, false)) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }
    }

    /**
     * 地图坐标X转归一化坐标.
     *
     * @param num the num
     * @return the double
     */
    public double toMapX(double num) {
        return (num - getOffsetX()) / getMapScale();
    }

    /**
     * 坐标投影.
     *
     * @param src the src
     * @return the vector 4
     */
    public Vector4 projectCoordinate(Coordinate src) {
        return projectCoordinate(src, getMapScale());
    }

    /**
     * 坐标投影.
     *
     * @param src   the src
     * @param scale the scale
     * @return the vector 4
     */
    public Vector4 projectCoordinate(Coordinate src, float scale) {
        if (null == src) {
            return null;
        }
        // Normalizes exactly like toMapX and toMapY, then applies view and then projection. The
        // result is in clip space, so divide by w for NDC.
        Vector4 position = new Vector4((float) (src.x - getOffsetX()) / scale,
                (float) (src.y - getOffsetY()) / scale, 0.0f, 1.0f);
        position = getProjectionMatrix().transform(getCamera().getViewMatrix().transform(position));
        return position;
    }

    /**
     * 将屏幕坐标转换为归一化地图坐标.
     *
     * @param x the x
     * @param y the y
     * @return the coordinate
     */
    public Coordinate screenToMap(float x, float y) {

        float mapX;
        float mapY;
        // Unprojects the pixel at two depths and intersects the line through them with the z = 0
        // map plane. This needs a nonzero surface size and a line that is not parallel to the
        // plane, otherwise the division yields infinity or NaN.
        Matrix4 inverseView = getCamera().getViewMatrix().invert();
        Matrix4 inverseProjection = getProjectionMatrix().invert();

        double farZ = getFarZ();
        double farW = getFarW();
        double nearZ = getNearZ();
        double nearW = getNearW();

        // 以远、近两个平面上的点求出与 z=0 平面的交点
        double screenX = x * 2.0;
        // Screen y grows downward and clip y grows upward, so y is measured from the bottom edge.
        float heightOffset = getSurfaceHeight() - y;

        Vector4 farPoint = new Vector4((float) (screenX * farW / getSurfaceWidth() - farW),
                (float) (heightOffset * 2.0 * farW / getSurfaceHeight() - farW), (float) farZ, (float) farW);
        farPoint = inverseView.transform(inverseProjection.transform(farPoint));

        Vector4 nearPoint = new Vector4((float) (screenX * nearW / getSurfaceWidth() - nearW),
                (float) ((getSurfaceHeight() - y) * 2.0 * nearW / getSurfaceHeight() - nearW),
                (float) nearZ, (float) nearW);
        nearPoint = inverseView.transform(inverseProjection.transform(nearPoint));

        // Moves from the far point along the line until z reaches 0. The same fraction is applied
        // to x and y.
        mapX = -farPoint.getZ() * (farPoint.getX() - nearPoint.getX()) / (farPoint.getZ() - nearPoint.getZ()) + farPoint.getX();
        mapY = -farPoint.getZ() * (farPoint.getY() - nearPoint.getY()) / (farPoint.getZ() - nearPoint.getZ()) + farPoint.getY();
        return new Coordinate(mapX, mapY);
    }

    /**
     * JTS 坐标转换.
     *
     * @param coordinate the coordinate
     * @return the coordinate
     */
    public Coordinate fromJtsCoordinate(com.vividsolutions.jts.geom.Coordinate coordinate) {
        return new Coordinate(toMapX(coordinate.x), toMapY(coordinate.y));
    }

    /**
     * 请求渲染.
     */
    public void requestRender() {
        // Requesting a render turns continuous rendering off. What that does is up to the
        // subclass.
        setContinuousRendering(false);
    }

    /**
     * 设置地图缩放比例.
     *
     * @param mapScale the map scale
     */
    public void setMapScale(float mapScale) {
        this.mapScale = mapScale;
    }

    /**
     * 通知渲染上下文Surface发生变化（即宽高变化了）.
     *
     * @param width  the width
     * @param height the height
     */
    public void onSurfaceChanged(int width, int height) {
        LogUtils.logError("GLContext onSurfaceChanged width:" + width);
        LogUtils.logError("GLContext onSurfaceChanged height:" + height);
        // Width and height must be positive, otherwise the aspect ratio is infinite or NaN.
        float aspectRatio = (float) width / height;
        projectionMatrix.setPerspective(fieldOfView, aspectRatio, nearPlane,
                farPlane);
        // A landscape ratio is halved: 1920x1080 gives 1.778, then 0.889. Portrait 1080x1920 keeps
        // 0.5625.
        viewportRatio = aspectRatio > 1.0f ? aspectRatio / 2 : aspectRatio;
        if (camera == null) {
            createCamera();
        } else {
            camera.setScale(viewportRatio);
        }
        resetModelViewMatrix();
        surfaceWidth = width;
        surfaceHeight = height;
        updateViewBounds();
    }

    /**
     * Sets camera listener.
     *
     * @param cameraListener the camera listener
     */
    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    @Override
    public void onCameraChanged(MapCamera camera) {
        // The matrix is refreshed before forwarding, so the listener sees up-to-date state.
        updateViewProjectionMatrix(camera);
        if (this.cameraListener != null) {
            this.cameraListener.onCameraChanged(camera);
        }
    }

    /**
     * 将事件加入队列执行.
     *
     * @param event the event
     */
    public abstract void queueEvent(Runnable event);

    /**
     * 设置是否持续渲染.
     *
     * @param continuous true for continuous rendering
     */
    public abstract void setContinuousRendering(boolean continuous);

    /**
     * 设置地图的偏移量.
     *
     * @param init    为 true 时重新创建相机
     * @param offsetX the offset x
     * @param offsetY the offset y
     */
    public void setOffset(boolean init, double offsetX, double offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Only init = true rebuilds the camera. With false, the current camera object is kept.
        if (init) {
            createCamera();
        }
    }

    /**
     * 地图坐标Y转归一化坐标.
     *
     * @param num the num
     * @return the double
     */
    public double toMapY(double num) {
        return (num - getOffsetY()) / getMapScale();
    }

    /**
     * 屏幕坐标转地图坐标.
     *
     * @param screenX the screen x
     * @param screenY the screen y
     * @return the coordinate
     */
    public Coordinate screenToWorld(float screenX, float screenY) {
        Coordinate coordinate = screenToMap(screenX, screenY);
        // Reverses normalization: world = normalized * mapScale + offset, with z fixed at 0.
        return new Coordinate(coordinate.x * getMapScale() + getOffsetX(),
                coordinate.y * getMapScale() + getOffsetY(), 0.0f);
    }

    /**
     * 世界坐标转屏幕坐标.
     *
     * @param coordinate the coordinate
     * @return the coordinate
     */
    public Coordinate worldToScreen(Coordinate coordinate) {
        if (null == coordinate) {
            return null;
        }
        Vector4 result = projectCoordinate(coordinate);
        // Clip x in [-w, w] becomes 0..1, and y is flipped so 0 is the top edge. A point at clip
        // (0, 0) lands at the surface centre.
        float ndcX = (result.getX() + result.getW()) / (result.getW() * 2.0f);
        float ndcY = 1.0f - ((result.getY() + result.getW()) / (result.getW() * 2.0f));

        float x = ndcX * getSurfaceWidth();
        float y = ndcY * getSurfaceHeight();
        return new Coordinate(x, y);
    }

    /**
     * 释放渲染上下文中的资源（任务调度器与相机）.
     */
    public void release() {
        if (dispatcher != null) {
            dispatcher.cancelAll();
        }
        if (dispatcher != null) {
            dispatcher.shutdown();
        }
        if (camera != null) {
            this.camera.release();
        }
    }

    /**
     * 设置将要绘画的线的宽度.
     *
     * @param lineWidth the line width
     */
    public void setLineWidth(float lineWidth) {
        // 如果未初始化或者线宽度比之前要改变则才进行更改
        if (this.lineWidth == -100.0f || this.lineWidth != lineWidth) {
            this.lineWidth = lineWidth;
            GLES20.glLineWidth(this.lineWidth);
        }
    }

    /**
     * Gets far z.
     *
     * @return the far z
     */
    public double getFarZ() {
        return farZ;
    }

    /**
     * Sets camera limits.
     *
     * @param cameraLimits the camera limits
     */
    public void setCameraLimits(CameraBounds cameraLimits) {
        // Stored so a camera created later by createCamera also receives the limits. An existing
        // camera is updated immediately.
        this.cameraLimits = cameraLimits;

        if (this.camera != null) {
            this.camera.setBounds(cameraLimits);
        }
    }

    /**
     * 转为归一化坐标.
     *
     * @param coord the coord
     * @return the coordinate
     */
    public Coordinate toNormalized(Coordinate coord) {
        // A null coord throws here, unlike projectCoordinate, which returns null.
        return new Coordinate(toMapX(coord.x), toMapY(coord.y));
    }

    /**
     * Gets far w.
     *
     * @return the far w
     */
    public double getFarW() {
        return farW;
    }

    /**
     * Gets near z.
     *
     * @return the near z
     */
    public double getNearZ() {
        return nearZ;
    }

    /**
     * Gets near w.
     *
     * @return the near w
     */
    public double getNearW() {
        return nearW;
    }

    /**
     * Gets surface width.
     *
     * @return the surface width
     */
    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    /**
     * Gets surface height.
     *
     * @return the surface height
     */
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    /**
     * 返回 Android 上下文.
     *
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /**
     * 获得projection matrix（投影矩阵）.
     *
     * @return the projection matrix
     */
    public Matrix4 getProjectionMatrix() {
        return projectionMatrix;
    }

    /**
     * 获得model view matrix（模型视图矩阵）.
     *
     * @return the model view matrix
     */
    public Matrix4 getModelViewMatrix() {
        return modelViewMatrix;
    }

    /**
     * 重设model view matrix（模型视图矩阵）.
     */
    public void resetModelViewMatrix() {
        modelViewMatrix.setIdentity();
    }

    /**
     * 返回渲染所采用的相机.
     *
     * @return the camera
     */
    public MapCamera getCamera() {
        return camera;
    }

    /**
     * Gets field of view.
     *
     * @return the field of view
     */
    public float getFieldOfView() {
        return fieldOfView;
    }

    /**
     * Gets near plane.
     *
     * @return the near plane
     */
    public float getNearPlane() {
        return nearPlane;
    }

    /**
     * Gets far plane.
     *
     * @return the far plane
     */
    public float getFarPlane() {
        return farPlane;
    }

    /**
     * Gets offset x.
     *
     * @return the offset x
     */
    public double getOffsetX() {
        return offsetX;
    }

    /**
     * Gets offset y.
     *
     * @return the offset y
     */
    public double getOffsetY() {
        return offsetY;
    }

    /**
     * 获得地图缩放比例.
     *
     * @return the map scale
     */
    public float getMapScale() {
        return mapScale;
    }

    /**
     * 返回样式管理器.
     *
     * @return the style manager
     */
    public StyleProvider getStyleManager() {
        return styleManager;
    }

    /**
     * 返回相机的计算矩阵.
     *
     * @return the camera matrix
     */
    public Matrix4 getCameraMatrix() {
        return this.camera.getCombinedMatrix();
    }

    /**
     * 返回相机的缩放值.
     *
     * @return the camera zoom
     */
    public double getCameraZoom() {
        return this.camera.getDistanceSquared();
    }

    /**
     * 返回相机的 LightingParams.
     *
     * @return the lighting
     */
    public LightingParams getLighting() {
        return getCamera().getLighting();
    }

    /**
     * 返回标签渲染上下文.
     *
     * @return the label manager
     */
    public LabelManager getLabelManager() {
        return labelManager;
    }

    /**
     * 返回任务调度器.
     *
     * @return the dispatcher
     */
    public Dispatcher getDispatcher() {
        return dispatcher;
    }
}
