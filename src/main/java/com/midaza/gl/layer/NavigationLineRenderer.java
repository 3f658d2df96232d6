/*
 * Turns line features into textured triangle geometry and draws it with one texture shader.
 * drawNavigationLine resolves the icon style, loads or reuses a texture keyed by icon name, and
 * passes the feature to addFeatureLine. addFeatureLine records the feature in features and builds
 * either triangle joins or round fan joins, depending on lineJoin. Each builder walks the merged
 * line segment by segment, appending a quad per segment and a join piece per bend to drawables.
 * draw() replays drawables in list order every frame, while removeByFeatureId and clear drop
 * pieces and features together. Vertex positions are computed once, from the map offset and scale
 * at build time.
 */
package com.midaza.gl.layer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector2;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.shader.BaseShader;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.util.BitmapUtils;
import com.midaza.gl.util.LogUtils;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.util.TextureUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.linemerge.LineMerger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Layer that keeps GPU-ready pieces of route lines; all geometry is built eagerly when a feature
 * is added, so per-frame work is only binding and drawing.
 */
public class NavigationLineRenderer extends BaseLayer {
    public NavigationLineRenderer(GLMapContext mapContext, String name) {
        super(mapContext, name);
    }

    /**
     * Maps an icon name to its uploaded texture and pixel size, so each image is decoded and
     * uploaded once; clear() leaves this cache untouched, so textures survive between routes.
     */
    private final HashMap<String, TextureInfo> textureCache = new HashMap<>();

    /**
     * Each vertex holds 6 floats: x, y, z, w, then u, v. At 4 bytes each that is a 24-byte stride,
     * matching the setAttribute calls in every draw().
     */
    private int vertexStride = 4 * 6;
    /**
     * Every piece built for every feature, in build order; draw() paints them in this order, and
     * several entries can share one feature id.
     */
    private ArrayList<Drawable> drawables = new ArrayList<>();
    /**
     * Selects the builder used by addFeatureLine; TRIANGLE picks buildTriangleLine, and any other
     * value picks buildRoundLine.
     */
    private LineJoin lineJoin = LineJoin.ROUND;
    /**
     * Features currently shown, kept in step with drawables by addFeatureLine, removeByFeatureId
     * and clear.
     */
    private FeatureCollection features = new FeatureCollection();


    /**
     * Entry point for adding a route: it silently does nothing when there is no style manager, no
     * icon style for styleId, or a non-positive width. Only a missing style or a missing bitmap is
     * logged.
     */
    public void drawNavigationLine(Feature feature, String styleId) {
        if (null == map.getStyleManager()) {
            return;
        }

        StyleData.IconStyleData styleData = map.getStyleManager().getIconStyle(styleId);
        if (styleData == null) {
            LogUtils.logError("Could not renderer " + styleId + "navigationLine. Checkout your style.json.");
            return;
        }
        // A zero or negative width would give zero-area quads and a division by zero in the
        // texture ratios, so such styles draw nothing.
        if (styleData.width <= 0) {
            return;
        }
        // Height sets the z of every vertex of this line; a negative height falls back to a small
        // positive z, and otherwise the height is divided by 100, so a height of 200 gives z = 2.
        float offsetZ;
        if (styleData.height < 0) {
            offsetZ = 0.0001f;
        } else {
            offsetZ = styleData.height / 100;
        }
        // On a cache miss the bitmap is loaded and uploaded, and its id and size are stored before
        // the line is built, so the next call with the same icon skips the upload.
        TextureInfo info = textureCache.get(styleData.iconName);
        if (null == info) {
            Bitmap bitmap = BitmapUtils.loadAssetBitmap(map.getContext(), styleData.iconName);
            // A failed load caches nothing and adds no feature, so a later call with the same icon
            // tries to load it again.
            if (null == bitmap) {
                LogUtils.logError("navigation image is null.");
            } else {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int textureId = TextureUtils.createTexture(bitmap, true, true);
                info = new TextureInfo(textureId, width, height);
                textureCache.put(styleData.iconName, info);
                addFeatureLine(feature, info, styleData.width, offsetZ);
            }
        } else {
            addFeatureLine(feature, info, styleData.width, offsetZ);
        }
    }

    /**
     * Lazily recreates the collection if it was nulled, registers the feature, then builds
     * geometry; the feature is recorded even if building adds no drawables, for example on a
     * single-point line.
     */
    private void addFeatureLine(Feature feature, TextureInfo info, float lineWidth, float offsetZ) {
        if (null == features) {
            features = new FeatureCollection();
        }
        features.addFeature(feature);
        if (LineJoin.TRIANGLE.equals(lineJoin)){
            buildTriangleLine(feature, info, lineWidth, offsetZ);
        } else {
            buildRoundLine(feature, info, lineWidth, offsetZ);
        }
    }

    /**
     * Builds a line whose segments meet at the inner corner, filling the outer gap of each bend
     * with one flat triangle. The loop carries last (the previous inner corner) and lastSide (the
     * side it lies on) so that each quad starts where the previous one ended.
     */
    private void buildTriangleLine(Feature feature, TextureInfo info,
                                   float lineWidth, float offsetZ) {
        // Texture aspect ratio, width over height, computed in float and widened; it sets how many
        // texture lengths fit along a segment of a given length.
        double lineStaticRatio = (float) info.width / info.height;
        int textureId = info.textureId;
        double viewOriginX = map.getOffsetX();
        double viewOriginY = map.getOffsetY();
        float mapScale = map.getMapScale();
        String featureId = feature.getId();
        // The geometry must be a LineString, otherwise this cast throws ClassCastException.
        LineString lineString = (LineString) feature.getGeometry();
        // 获取到整个line的点集
        LineMerger lineMerger = new LineMerger();
        // Merging a single LineString through LineMerger yields merged lines, and only the first
        // one is used below, so any further merged part is not drawn.
        lineMerger.add(lineString);
        ArrayList<LineString> lines = (ArrayList<LineString>) lineMerger.getMergedLineStrings();
        LineString mergedLine = lines.get(0);
        Coordinate[] coordinates = mergedLine.getCoordinates();
        // A line of n points has n - 1 segments; with one point the loop body never runs and
        // nothing is added.
        int segmentCount = coordinates.length - 1;
        // last stays null for the first segment, which then starts flat across its start point;
        // from the second segment on, the start uses the previous join's inner corner.
        Coordinate last = null;
        int lastSide = 0;
        for (int i = 0; i < segmentCount; i++) {
            Coordinate start = coordinates[i];
            Coordinate end = coordinates[i + 1];
            double segmentLen = end.distance(start);
            Coordinate next = null;
            // Simplifies to ratio * segmentLen / lineWidth / 2, the u coordinate at the segment
            // end. Example: a 64x32 texture (ratio 2), lineWidth 4 and segmentLen 20 give 2 / (4 /
            // 20) * 0.5 = 5, so u runs from 0 to 5.
            float segmentRatio = (float) (lineStaticRatio / (lineWidth / segmentLen)) * 0.5F;
            // next is the point after end, and it stays null only on the final segment, which is
            // handled separately and ends the loop.
            if (i != segmentCount - 1) {
                next = coordinates[i + 2];
            }

            // line的头朝向
            Vector2 dir = getDirection(start, end);
            // dir is the unit normal of the segment (see getDirection), so adding or subtracting
            // (widthX, widthY) moves a point half the line width to either edge of the ribbon.
            float halfWidth = lineWidth / 2;
            double widthX = halfWidth * dir.getX();
            double widthY = dir.getY() * halfWidth;

            // end45 and endNeg45 are the two corners of the segment's end edge, on the + and -
            // normal sides; the join search below matches against these exact objects.
            Coordinate end45 = new Coordinate(end.x + widthX, end.y + widthY);//end45
            Coordinate endNeg45 = new Coordinate(end.x - widthX, end.y - widthY);//endNeg45

            // Rectangle covering the current segment's ribbon; it is intersected with the next
            // segment's rectangle to find where the inner edges cross.
            Polygon segmentPolygon = MapEngine.GEOMETRY_FACTORY.createPolygon(new Coordinate[]{
                    new Coordinate(start.x - widthX, start.y - widthY),
                    new Coordinate(start.x + widthX, start.y + widthY),
                    end45,
                    endNeg45,
                    new Coordinate(start.x - widthX, start.y - widthY)
            });

            // Final segment: its quad runs to the full end edge, since no join follows.
            if (null == next) {// 是否是线段中的最后一段
                float verticesAndTex[] = new float[24];
                // First and only segment: the strip starts with both start corners at u = 0, v = 0
                // on the - side and v = 1 on the + side.
                if (last == null) {
                    //抽取三角形的左下点
                    verticesAndTex[0] = (float) (start.x - widthX - viewOriginX) / mapScale;
                    verticesAndTex[1] = (float) (start.y - widthY - viewOriginY) / mapScale;
                    verticesAndTex[2] = offsetZ;
                    verticesAndTex[3] = 1;
                    verticesAndTex[4] = 0;
                    verticesAndTex[5] = 0;

                    //抽取三角形的右下点
                    verticesAndTex[6] = (float) (start.x + widthX - viewOriginX) / mapScale;
                    verticesAndTex[7] = (float) (start.y + widthY - viewOriginY) / mapScale;
                    verticesAndTex[8] = offsetZ;
                    verticesAndTex[9] = 1;
                    verticesAndTex[10] = 0;
                    verticesAndTex[11] = 1;
                } else {
                    // 是线段中的第二段线段开始
                    Vector2 startDirection;
                    // lastSide != 0 means the previous bend turned left and left its inner corner
                    // on the + side, so the distance is measured from the + start corner to that
                    // corner; otherwise it is measured from the - start corner.
                    if (lastSide != 0) {
                        startDirection = new Vector2((float) (start.x + widthX - last.x),
                                (float) (start.y + widthY - last.y));
                    } else {
                        startDirection = new Vector2((float) (start.x - widthX - last.x),
                                (float) (start.y - widthY - last.y));
                    }
                    // The u value this quad would have at the point startDirection.length() past
                    // its start. Example: ratio 2, width 4, segmentLen 20 and a distance of 2 give
                    // 2 / (4 / 18) * 0.5 = 4.5, so the inner corner gets u = 5 - 4.5 = 0.5,
                    // matching its offset along the segment.
                    float startRatio = (float) (lineStaticRatio / (lineWidth / (segmentLen - startDirection.length()))) * 0.5F;
                    if (lastSide != 0) {//判断是线段 左边下点，还是右侧点
                        verticesAndTex[0] = (float) (start.x - widthX - viewOriginX) / mapScale;
                        verticesAndTex[1] = (float) (start.y - widthY - viewOriginY) / mapScale;
                        verticesAndTex[2] = offsetZ;
                        verticesAndTex[3] = 1;
                        verticesAndTex[4] = 0;
                        verticesAndTex[5] = 0;

                        verticesAndTex[6] = (float) (last.x - viewOriginX) / mapScale;
                        verticesAndTex[7] = (float) (last.y - viewOriginY) / mapScale;
                        verticesAndTex[8] = offsetZ;
                        verticesAndTex[9] = 1;
                        verticesAndTex[10] = segmentRatio - startRatio;
                        verticesAndTex[11] = 1;
                    } else {
                        verticesAndTex[0] = (float) (last.x - viewOriginX) / mapScale;
                        verticesAndTex[1] = (float) (last.y - viewOriginY) / mapScale;
                        verticesAndTex[2] = offsetZ;
                        verticesAndTex[3] = 1;
                        verticesAndTex[4] = segmentRatio - startRatio;
                        verticesAndTex[5] = 0;

                        verticesAndTex[6] = (float) (start.x + widthX - viewOriginX) / mapScale;
                        verticesAndTex[7] = (float) (start.y + widthY - viewOriginY) / mapScale;
                        verticesAndTex[8] = offsetZ;
                        verticesAndTex[9] = 1;
                        verticesAndTex[10] = 0;
                        verticesAndTex[11] = 1;
                    }
                }

                // The strip order is start -, start +, end -, end +, so GL_TRIANGLE_STRIP forms
                // two triangles covering the quad, with u = segmentRatio on both end corners.
                verticesAndTex[12] = (float) (endNeg45.x - viewOriginX) / mapScale;
                verticesAndTex[13] = (float) (endNeg45.y - viewOriginY) / mapScale;
                verticesAndTex[14] = offsetZ;
                verticesAndTex[15] = 1;
                verticesAndTex[16] = segmentRatio;
                verticesAndTex[17] = 0;

                verticesAndTex[18] = (float) (end45.x - viewOriginX) / mapScale;
                verticesAndTex[19] = (float) (end45.y - viewOriginY) / mapScale;
                verticesAndTex[20] = offsetZ;
                verticesAndTex[21] = 1;
                verticesAndTex[22] = segmentRatio;
                verticesAndTex[23] = 1;

                // Wraps the 24 floats as 4 vertices; draw() binds this line's texture and points
                // the position and texture attributes at the interleaved buffer before drawing the
                // strip.
                Drawable lineSegment = new LineSegmentItem(textureId, featureId, verticesAndTex, 4, null) {
                    @Override
                    public void draw() {
                        program.bindTexture(textureId);
                        vertexBuffer.setAttribute(0, program.positionAttribute, 4, vertexStride);
                        vertexBuffer.setAttribute(4, program.texCoordLocation, 2, vertexStride);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer
                                .getVertexCount());
                    }
                };
                drawables.add(lineSegment);
                // The final segment is the last iteration anyway; break also skips the join code,
                // which needs a non-null next.
                break;
            }

            // Unit normal of the following segment, used both for its rectangle and for measuring
            // the turn.
            Vector2 nextDir = getDirection(end, next);

            double lineAngle = nextDir.getHeading();

            // Wraps the heading difference into [-180, 180], treating headings as degrees.
            // Example: dir heading 350 and next heading 10 give 10 - 350 = -340, which becomes
            // +20, a small left turn rather than a large right one.
            double diffAngle = lineAngle - dir.getHeading();
            if (diffAngle > 180) {
                diffAngle -= 360;
            } else if (diffAngle < -180) {
                diffAngle += 360;
            }

            // left decides on which side the inner corner lies: + side when true, - side when
            // false; a straight continuation (0) counts as right.
            boolean left = diffAngle > 0;

            double nextWidthX = nextDir.getX() * halfWidth;
            double nextWidthY = nextDir.getY() * halfWidth;

            // Start corners of the next segment on its - and + sides; together with end45 and
            // endNeg45 they are the candidates skipped when looking for the crossing point.
            Coordinate joinP = new Coordinate(end.x - nextWidthX, end.y - nextWidthY);
            Coordinate joinN = new Coordinate(end.x + nextWidthX, end.y + nextWidthY);
            Coordinate[] joinPolygonCoordinates = new Coordinate[]{
                    joinP,
                    joinN,
                    new Coordinate(next.x + nextWidthX, next.y + nextWidthY),
                    new Coordinate(next.x - nextWidthX, next.y - nextWidthY),
                    joinP
            };

            // Rectangle of the next segment, closed by repeating joinP as JTS polygons require.
            Polygon joinPolygon = MapEngine.GEOMETRY_FACTORY.createPolygon(joinPolygonCoordinates);
            // The intersection of the two ribbons is a small polygon around end; besides the
            // shared corners, its vertices include the point where the inner edges cross.
            Coordinate[] polygonCoordinates = joinPolygon.intersection(segmentPolygon).getCoordinates();
            ArrayList<Coordinate> array = new ArrayList<>();
            array.add(end45);
            array.add(endNeg45);
            array.add(joinP);
            array.add(joinN);
            Coordinate meet = null;
            // Stops before the last coordinate because a polygon ring repeats its first point at
            // the end; points equal to end or to any of the four corners are skipped.
            for (int x = 0; x <= polygonCoordinates.length - 2; x++) {
                Coordinate polygonCoordinate = polygonCoordinates[x];
                if (polygonCoordinate.equals(end45)) {
                    array.remove(end45);
                } else if (polygonCoordinate.equals(endNeg45)) {
                    array.remove(endNeg45);
                } else if (polygonCoordinate.equals(joinP)) {
                    array.remove(joinP);
                } else if (polygonCoordinate.equals(joinN)) {
                    array.remove(joinN);
                } else if (!end.equals(polygonCoordinate)) {
                    // Any other vertex is taken as the inner crossing; if several qualify, the
                    // last one visited wins.
                    array.add(polygonCoordinate);
                    meet = polygonCoordinate;
                }
            }
            // Collinear segments only share their end edge, so no other point is found; meet is
            // then that edge's corner on the inner side.
            if (meet == null) {
                meet = left ? end45 : endNeg45;
            }
            // Quad for a segment that is followed by another: it starts like the final-segment
            // case but ends at end's outer corner and at meet.
            float verticesAndTex[] = new float[24];
            // Same flat start as a single segment when this is the first of several.
            if( last == null) {
                verticesAndTex[0] = (float) (start.x - widthX - viewOriginX) / mapScale;
                verticesAndTex[1] = (float) (start.y - widthY - viewOriginY) / mapScale;
                verticesAndTex[2] = offsetZ;
                verticesAndTex[3] = 1;
                verticesAndTex[4] = 0;
                verticesAndTex[5] = 0;

                //抽取三角形的右下点
                verticesAndTex[6] = (float) (start.x + widthX - viewOriginX) / mapScale;
                verticesAndTex[7] = (float) (start.y + widthY - viewOriginY) / mapScale;
                verticesAndTex[8] = offsetZ;
                verticesAndTex[9] = 1;
                verticesAndTex[10] = 0;
                verticesAndTex[11] = 1;
            } else {
                // 是线段中的第二段线段开始
                Vector2 startDirection = null;

                if (lastSide != 0) {
                    startDirection = new Vector2((float) (start.x + widthX - last.x),
                            (float) (start.y + widthY - last.y));
                } else {
                    startDirection = new Vector2((float) (start.x - widthX - last.x),
                            (float) (start.y - widthY - last.y));
                }
                float startRatio = (float) (lineStaticRatio / (lineWidth / (segmentLen - startDirection.length()))) * 0.5F;
                if (lastSide != 0) {//判断是线段 左边下点，还是右侧点
                    verticesAndTex[0] = (float) (start.x - widthX - viewOriginX) / mapScale;
                    verticesAndTex[1] = (float) (start.y - widthY - viewOriginY) / mapScale;
                    verticesAndTex[2] = offsetZ;
                    verticesAndTex[3] = 1;
                    verticesAndTex[4] = 0;
                    verticesAndTex[5] = 0;

                    verticesAndTex[6] = (float) (last.x - viewOriginX) / mapScale;
                    verticesAndTex[7] = (float) (last.y - viewOriginY) / mapScale;
                    verticesAndTex[8] = offsetZ;
                    verticesAndTex[9] = 1;
                    verticesAndTex[10] = segmentRatio - startRatio;
                    verticesAndTex[11] = 1;
                } else {
                    verticesAndTex[0] = (float) (last.x - viewOriginX) / mapScale;
                    verticesAndTex[1] = (float) (last.y - viewOriginY) / mapScale;
                    verticesAndTex[2] = offsetZ;
                    verticesAndTex[3] = 1;
                    verticesAndTex[4] = segmentRatio - startRatio;
                    verticesAndTex[5] = 0;

                    verticesAndTex[6] = (float) (start.x + widthX - viewOriginX) / mapScale;
                    verticesAndTex[7] = (float) (start.y + widthY - viewOriginY) / mapScale;
                    verticesAndTex[8] = offsetZ;
                    verticesAndTex[9] = 1;
                    verticesAndTex[10] = 0;
                    verticesAndTex[11] = 1;
                }
            }
            //Draw a segment for the current vertex and the next.
            Vector2 nextSide = new Vector2((float) (
                    left ? end.x + widthX - meet.x : end.x - widthX - meet.x),
                    (float) (left ? end.y + widthY - meet.y : end.y - widthY - meet.y));
            // nextSide measures how far meet lies from end's inner corner; the ratio formula gives
            // u at meet. For a straight continuation meet equals that corner, so the length is 0
            // and nextSideRatio equals segmentRatio.
            float nextSideRatio = (float) (lineStaticRatio / (lineWidth / (segmentLen - nextSide.length()))) * 0.5F;
            // Left turn: the outer end corner is on the - side and meet replaces the + end corner;
            // for a right turn the roles swap. Both keep v = 0 on the - side and v = 1 on the +
            // side.
            if (left){
                verticesAndTex[12] = (float) (end.x - widthX - viewOriginX) / mapScale;
                verticesAndTex[13] = (float) (end.y - widthY - viewOriginY) / mapScale;
                verticesAndTex[14] = offsetZ;
                verticesAndTex[15] = 1;
                verticesAndTex[16] = segmentRatio;
                verticesAndTex[17] = 0;

                verticesAndTex[18] = (float) (meet.x - viewOriginX) / mapScale;
                verticesAndTex[19] = (float) (meet.y - viewOriginY) / mapScale;
                verticesAndTex[20] = offsetZ;
                verticesAndTex[21] = 1;
                verticesAndTex[22] = nextSideRatio;
                verticesAndTex[23] = 1;
            } else {
                verticesAndTex[12] = (float) (meet.x - viewOriginX) / mapScale;
                verticesAndTex[13] = (float) (meet.y - viewOriginY) / mapScale;
                verticesAndTex[14] = offsetZ;
                verticesAndTex[15] = 1;
                verticesAndTex[16] = nextSideRatio;
                verticesAndTex[17] = 0;

                verticesAndTex[18] = (float) (end.x + widthX - viewOriginX) / mapScale;
                verticesAndTex[19] = (float) (end.y + widthY - viewOriginY) / mapScale;
                verticesAndTex[20] = offsetZ;
                verticesAndTex[21] = 1;
                verticesAndTex[22] = segmentRatio;
                verticesAndTex[23] = 1;
            }
            // Same 4-vertex strip drawable as the final segment, ending at the outer corner and
            // meet.
            Drawable currentDrawable = new LineSegmentItem(textureId, featureId, verticesAndTex, 4, null) {
                @Override
                public void draw() {
                    program.bindTexture(textureId);
                    vertexBuffer.setAttribute(0, program.positionAttribute, 4, vertexStride);
                    vertexBuffer.setAttribute(4, program.texCoordLocation, 2, vertexStride);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer
                            .getVertexCount());
                }
            };
            drawables.add(currentDrawable);
            // Fills the outer wedge at the bend with the triangle meet, outer corner of this
            // segment, outer corner of the next; the argument order differs by side so both turns
            // pass the corners in the same rotational order.
            addJoinTriangle(feature, info, offsetZ, meet,
                    left ? new Coordinate(end.x - widthX, end.y - widthY) : new Coordinate(end.x + nextWidthX, end.y + nextWidthY),
                    left ? new Coordinate(end.x - nextWidthX, end.y - nextWidthY) : new Coordinate(end.x + widthX, end.y + widthY));
            // The next segment starts from this inner corner; lastSide tells it which of its own
            // start corners meet replaces.
            last = meet;
            lastSide = left ? 1 : 0;

        }

    }


    /**
     * Adds one GL_TRIANGLES piece from three map points converted with the current offset and
     * scale. u is 0 at every vertex, so the wedge samples only the texture's u = 0 column, with v
     * going from 0 at p1 and p2 to 1 at p0.
     */
    private void addJoinTriangle(Feature feature, TextureInfo info, float offsetZ, Coordinate p0, Coordinate p1, Coordinate p2) {
        int textureId = info.textureId;
        double offsetX = map.getOffsetX();
        double offsetY = map.getOffsetY();
        float mapScale = map.getMapScale();
        String featureId = feature.getId();

        // Three vertices of six floats each, in the same interleaved layout as the segment quads.
        float[] vertices = new float[3 * 6];
        // p1 is written first and p0 second, so the buffer order is p1, p0, p2.
        vertices[0] = (float) (p1.x - offsetX) / mapScale;
        vertices[1] = (float) (p1.y - offsetY) / mapScale;
        vertices[2] = offsetZ;
        vertices[3] = 1;
        vertices[4] = 0;
        vertices[5] = 0;

        vertices[6] = (float) (p0.x - offsetX) / mapScale;
        vertices[7] = (float) (p0.y - offsetY) / mapScale;
        vertices[8] = offsetZ;
        vertices[9] = 1;
        vertices[10] = 0;
        vertices[11] = 1;

        vertices[12] = (float) (p2.x - offsetX) / mapScale;
        vertices[13] = (float) (p2.y - offsetY) / mapScale;
        vertices[14] = offsetZ;
        vertices[15] = 1;
        vertices[16] = 0;
        vertices[17] = 0;

        // vertexCount 3 makes glDrawArrays draw exactly one triangle.
        Drawable triangleItem = new LineSegmentItem(textureId, featureId, vertices, 3, null) {
            @Override
            public void draw() {
                program.bindTexture(textureId);
                vertexBuffer.setAttribute(0, program.positionAttribute, 4, vertexStride);
                vertexBuffer.setAttribute(4, program.texCoordLocation, 2, vertexStride);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexBuffer
                        .getVertexCount());
            }
        };
        drawables.add(triangleItem);

    }

    /**
     * Adds a fan centred on startP that sweeps from A towards B in one-degree steps, rounding the
     * outer side of a bend. left only flips the rotation sign, so the sweep turns the same way as
     * the bend.
     */
    private void addRoundJoin(Feature feature, TextureInfo info, float offsetZ, boolean left, Coordinate startP, Coordinate A, Coordinate B) {
        int textureId = info.textureId;
        double offsetX = map.getOffsetX();
        double offsetY = map.getOffsetY();
        float mapScale = map.getMapScale();
        String featureId = feature.getId();

        // Arms from the centre to each rim point; the angle between them sets how many steps the
        // fan needs.
        Vector2 vector2A = new Vector2((float) (A.x - startP.x), (float) (A.y - startP.y));
        Vector2 vector2B = new Vector2((float) (B.x - startP.x), (float) (B.y - startP.y));
        // The angle between the arms is treated as degrees, since each step below rotates by
        // stepDegree = 1.
        double diffAngle = Vector2.angleBetweenDegrees(vector2A, vector2B);
        double stepDegree = 1;
        String tips = "拐角角度是 :" + diffAngle;
        // Logs the bend angle through the error log on every round join.
        LogUtils.logError(tips);
        // Truncating drops any partial degree; the last step is closed by B itself. Example: 45.6
        // gives frags 45 and vertexCount 2 + 1 + 45 = 48, that is 288 floats; an angle under 1
        // gives frags 0, a single triangle centre, A, B.
        int frags = (int) (diffAngle / stepDegree);
        int vertexCount = (2 + 1 + frags);
        float[] vertices = new float[vertexCount * 6];
        int index = 0;
        // The first vertex of a fan is its hub: the centre, with v = 1, while every rim vertex has
        // v = 0.
        vertices[index++] = (float) ((startP.x - offsetX) / mapScale);
        vertices[index++] = (float) ((startP.y - offsetY) / mapScale);
        vertices[index++] = offsetZ;
        vertices[index++] = 1;
        vertices[index++] = 0;
        vertices[index++] = 1;
        vertices[index++] = (float) ((A.x - offsetX) / mapScale);
        vertices[index++] = (float) ((A.y - offsetY) / mapScale);
        vertices[index++] = offsetZ;
        vertices[index++] = 1;
        vertices[index++] = 0;
        vertices[index++] = 0;

        // fan points obtained by rotating vector2A one step at a time around the z axis
        for(int i=0; i< frags; i++) {
            // Step i rotates A's arm by (i + 1) degrees, negative for a left bend and positive
            // otherwise, so the rim points run in order from A towards B.
            float degree = -(i+1) * (float)stepDegree;
            Matrix4 matrix4 = new Matrix4();
            matrix4.rotate(left?degree:-degree, 0, 0, 1);
            // w = 0 marks a direction, so only the rotation of the fresh matrix acts on the arm;
            // startP is added back afterwards to place the point.
            Vector4 vector = new Vector4(vector2A.getX(), vector2A.getY(), 0, 0);
            Vector4 rotated = matrix4.transform(vector);
            vertices[index++] = (float)((rotated.getX() + startP.x  - offsetX)/mapScale);
            vertices[index++] = (float)((rotated.getY() + startP.y  - offsetY)/mapScale);
            vertices[index++] = offsetZ;
            vertices[index++] = 1;
            vertices[index++] = 0;
            vertices[index++] = 0;
        }

        // B closes the fan exactly on the next segment's outer edge, whatever was lost to
        // truncation.
        vertices[index++] = (float) ((B.x - offsetX) / mapScale);
        vertices[index++] = (float) ((B.y - offsetY) / mapScale);
        vertices[index++] = offsetZ;
        vertices[index++] = 1;
        vertices[index++] = 0;
        vertices[index++] = 0;

        // GL_TRIANGLE_FAN makes vertexCount - 2 triangles, each sharing the centre vertex.
        Drawable fanItem = new LineSegmentItem(textureId, featureId, vertices, vertexCount, null) {
            @Override
            public void draw() {
                program.bindTexture(textureId);
                vertexBuffer.setAttribute(0, program.positionAttribute, 4, vertexStride);
                vertexBuffer.setAttribute(4, program.texCoordLocation, 2, vertexStride);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexBuffer
                        .getVertexCount());
            }
        };
        drawables.add(fanItem);

    }

    /**
     * Builds a line whose quads stop at the inner crossing point of each bend, and covers the
     * outer side with a fan of radius lineWidth centred on that point. The loop carries last and
     * lastSide like buildTriangleLine, but the start of each later quad spans a full width from
     * last across the current segment's normal.
     */
    private void buildRoundLine(Feature feature, TextureInfo info,
                                float lineWidth, float offsetZ) {
        double lineStaticRatio = (float) info.width / info.height;
        int textureId = info.textureId;
        double viewOriginX = map.getOffsetX();
        double viewOriginY = map.getOffsetY();
        float mapScale = map.getMapScale();
        String featureId = feature.getId();
        LineString lineString = (LineString) feature.getGeometry();
        // 获取到整个line的点集
        LineMerger lineMerger = new LineMerger();
        lineMerger.add(lineString);
        ArrayList<LineString> lines = (ArrayList<LineString>) lineMerger.getMergedLineStrings();
        LineString mergedLine = lines.get(0);
        Coordinate[] coordinates = mergedLine.getCoordinates();
        int segmentCount = coordinates.length - 1;
        Coordinate last = null;
        // true when the previous bend turned left, so last lies on the + side and the opposite
        // edge is reached by subtracting 2 * (widthX, widthY).
        boolean lastSide = false;
        for (int i = 0; i < segmentCount; i++) {
            Coordinate start = coordinates[i];
            Coordinate end = coordinates[i + 1];
            Coordinate next = null;
            if (i != segmentCount - 1) {
                next = coordinates[i + 2];
            }

            // line的头朝向
            Vector2 dir = getDirection(start, end);
            float halfWidth = lineWidth / 2;
            double widthX = halfWidth * dir.getX();
            double widthY = halfWidth * dir.getY();

            Coordinate end45 = new Coordinate(end.x + widthX, end.y + widthY);//end45
            Coordinate endNeg45 = new Coordinate(end.x - widthX, end.y - widthY);//endNeg45

            Polygon segmentPolygon = MapEngine.GEOMETRY_FACTORY.createPolygon(new Coordinate[]{
                    new Coordinate(start.x - widthX, start.y - widthY),
                    new Coordinate(start.x + widthX, start.y + widthY),
                    end45,
                    endNeg45,
                    new Coordinate(start.x - widthX, start.y - widthY)
            });

            // Final segment: the quad runs from the previous inner corner, or from the start edge,
            // to the full end edge.
            if (null == next) {// 是否是线段中的最后一段
                float verticesAndTex[] = new float[24];
                if (last == null) {
                    //抽取三角形的左下点
                    verticesAndTex[0] = (float) (start.x - widthX - viewOriginX) / mapScale;
                    verticesAndTex[1] = (float) (start.y - widthY - viewOriginY) / mapScale;
                    verticesAndTex[2] = offsetZ;
                    verticesAndTex[3] = 1;
                    verticesAndTex[4] = 0;
                    verticesAndTex[5] = 0;

                    //抽取三角形的右下点
                    verticesAndTex[6] = (float) (start.x + widthX - viewOriginX) / mapScale;
                    verticesAndTex[7] = (float) (start.y + widthY - viewOriginY) / mapScale;
                    verticesAndTex[8] = offsetZ;
                    verticesAndTex[9] = 1;
                    verticesAndTex[10] = 0;
                    verticesAndTex[11] = 1;
                } else {
                    // 是线段中的第二段线段开始
                    if (lastSide) {
                        // Left: the quad's - corner is last moved a full line width along the
                        // current normal, and its + corner is last itself; a right turn mirrors
                        // this.
                        verticesAndTex[0] = (float) (last.x - widthX * 2 - viewOriginX) / mapScale;
                        verticesAndTex[1] = (float) (last.y - 2 * widthY - viewOriginY) / mapScale;
                        verticesAndTex[2] = offsetZ;
                        verticesAndTex[3] = 1;
                        verticesAndTex[4] = 0;
                        verticesAndTex[5] = 0;

                        verticesAndTex[6] = (float) (last.x - viewOriginX) / mapScale;
                        verticesAndTex[7] = (float) (last.y - viewOriginY) / mapScale;
                        verticesAndTex[8] = offsetZ;
                        verticesAndTex[9] = 1;
                        verticesAndTex[10] = 0;
                        verticesAndTex[11] = 1;
                    } else {
                        verticesAndTex[0] = (float) (last.x - viewOriginX) / mapScale;
                        verticesAndTex[1] = (float) (last.y - viewOriginY) / mapScale;
                        verticesAndTex[2] = offsetZ;
                        verticesAndTex[3] = 1;
                        verticesAndTex[4] = 0;
                        verticesAndTex[5] = 0;

                        verticesAndTex[6] = (float) (last.x + widthX * 2 - viewOriginX) / mapScale;
                        verticesAndTex[7] = (float) (last.y + 2 * widthY - viewOriginY) / mapScale;
                        verticesAndTex[8] = offsetZ;
                        verticesAndTex[9] = 1;
                        verticesAndTex[10] = 0;
                        verticesAndTex[11] = 1;
                    }
                }

                // texture repeat along the segment; short segments get no texture
                float segmentRatio = (float) (lineStaticRatio / (lineWidth / (null == last ? start : last).distance(end))) * 0.5F;
                // Example: ratio 2, width 4 and a distance of 3 give 2 / (4 / 3) * 0.5 = 0.75,
                // below 1, so u becomes 0 at both ends and the whole quad samples one column; a
                // distance of 4 gives exactly 1 and is kept.
                if (segmentRatio < 1.0f) {
                    segmentRatio = 0;
                }

                // End corners at half-width on each side, with u = segmentRatio, so u grows from 0
                // at the start to segmentRatio here.
                verticesAndTex[12] = (float) (end.x - widthX - viewOriginX) / mapScale;
                verticesAndTex[13] = (float) (end.y - widthY - viewOriginY) / mapScale;
                verticesAndTex[14] = offsetZ;
                verticesAndTex[15] = 1;
                verticesAndTex[16] = segmentRatio;
                verticesAndTex[17] = 0;

                verticesAndTex[18] = (float) (end.x + widthX - viewOriginX) / mapScale;
                verticesAndTex[19] = (float) (end.y + widthY - viewOriginY) / mapScale;
                verticesAndTex[20] = offsetZ;
                verticesAndTex[21] = 1;
                verticesAndTex[22] = segmentRatio;
                verticesAndTex[23] = 1;

                Drawable lineSegment = new LineSegmentItem(textureId, featureId, verticesAndTex, 4, null) {
                    @Override
                    public void draw() {
                        program.bindTexture(textureId);
                        vertexBuffer.setAttribute(0, program.positionAttribute, 4, vertexStride);
                        vertexBuffer.setAttribute(4, program.texCoordLocation, 2, vertexStride);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer
                                .getVertexCount());
                    }
                };
                drawables.add(lineSegment);
                // Same exit as in buildTriangleLine: the join code below needs next.
                break;
            }

            Vector2 nextDir = getDirection(end, next);

            double lineAngle = nextDir.getHeading();

            double diffAngle = lineAngle - dir.getHeading();
            if (diffAngle > 180) {
                diffAngle -= 360;
            } else if (diffAngle < -180) {
                diffAngle += 360;
            }

            // Same heading-difference wrap as in buildTriangleLine; here left also decides from
            // which side of meet the full-width edge is drawn.
            boolean left = diffAngle > 0;

            double nextWidthX = halfWidth * nextDir.getX();
            double nextWidthY = nextDir.getY() * halfWidth;

            Coordinate joinP = new Coordinate(end.x - nextWidthX, end.y - nextWidthY);
            Coordinate joinN = new Coordinate(end.x + nextWidthX, end.y + nextWidthY);
            Coordinate[] joinPolygonCoordinates = new Coordinate[]{
                    joinP,
                    joinN,
                    new Coordinate(next.x + nextWidthX, next.y + nextWidthY),
                    new Coordinate(next.x - nextWidthX, next.y - nextWidthY),
                    joinP
            };

            Polygon joinPolygon = MapEngine.GEOMETRY_FACTORY.createPolygon(joinPolygonCoordinates);
            Coordinate[] polygonCoordinates = joinPolygon.intersection(segmentPolygon).getCoordinates();
            ArrayList<Coordinate> array = new ArrayList<>();
            array.add(end45);
            array.add(endNeg45);
            array.add(joinP);
            array.add(joinN);
            Coordinate meet = null;
            for (int x = 0; x <= polygonCoordinates.length - 2; x++ ) {
                Coordinate polygonCoordinate = polygonCoordinates[x];
                if (polygonCoordinate.equals(end45)) {
                    array.remove(end45);
                } else if (polygonCoordinate.equals(endNeg45)) {
                    array.remove(endNeg45);
                } else if (polygonCoordinate.equals(joinP)) {
                    array.remove(joinP);
                } else if (polygonCoordinate.equals(joinN)) {
                    array.remove(joinN);
                } else if (!end.equals(polygonCoordinate)) {
                    array.add(polygonCoordinate);
                    meet = polygonCoordinate;
                }
            }
            // Collinear segments only share their end edge, so no other point is found; meet is
            // then that edge's corner on the inner side.
            if (meet == null) {
                // Fallback for a straight continuation, where the intersection adds no point, so
                // meet is the inner end corner.
                meet = left ? end45 : endNeg45;
            }
            float verticesAndTex[] = new float[24];
            // Start pair: flat across start for the first quad, or across from last at full width
            // for later quads; in every case u is 0 here.
            if (null == last) {
                verticesAndTex[0] = (float) (start.x - widthX - viewOriginX) / mapScale;
                verticesAndTex[1] = (float) (start.y - widthY - viewOriginY) / mapScale;
                verticesAndTex[2] = offsetZ;
                verticesAndTex[3] = 1;
                verticesAndTex[4] = 0;
                verticesAndTex[5] = 0;

                verticesAndTex[6] = (float) (start.x + widthX - viewOriginX) / mapScale;
                verticesAndTex[7] = (float) (start.y + widthY - viewOriginY) / mapScale;
                verticesAndTex[8] = offsetZ;
                verticesAndTex[9] = 1;
                verticesAndTex[10] = 0;
                verticesAndTex[11] = 1;
            } else {
                // Same full-width start as in the final-segment branch above.
                if (lastSide) {
                    verticesAndTex[0] = (float) (last.x - widthX * 2 - viewOriginX) / mapScale;
                    verticesAndTex[1] = (float) (last.y - widthY * 2 - viewOriginY) / mapScale;
                    verticesAndTex[2] = offsetZ;
                    verticesAndTex[3] = 1;
                    verticesAndTex[4] = 0;
                    verticesAndTex[5] = 0;

                    verticesAndTex[6] = (float) (last.x - viewOriginX) / mapScale;
                    verticesAndTex[7] = (float) (last.y - viewOriginY) / mapScale;
                    verticesAndTex[8] = offsetZ;
                    verticesAndTex[9] = 1;
                    verticesAndTex[10] = 0;
                    verticesAndTex[11] = 1;
                } else {
                    verticesAndTex[0] = (float) (last.x - viewOriginX) / mapScale;
                    verticesAndTex[1] = (float) (last.y - viewOriginY) / mapScale;
                    verticesAndTex[2] = offsetZ;
                    verticesAndTex[3] = 1;
                    verticesAndTex[4] = 0;
                    verticesAndTex[5] = 0;

                    verticesAndTex[6] = (float) (last.x + widthX * 2 - viewOriginX) / mapScale;
                    verticesAndTex[7] = (float) (last.y + widthY * 2 - viewOriginY) / mapScale;
                    verticesAndTex[8] = offsetZ;
                    verticesAndTex[9] = 1;
                    verticesAndTex[10] = 0;
                    verticesAndTex[11] = 1;
                }
            }

            // u at meet follows from the distance from the quad start (last, or start for the
            // first segment) to meet, set to 0 below 1 like the final segment.
            float segmentRatio = (float) (lineStaticRatio / (lineWidth / (null == last ? start : last).distance(meet))) * 0.5F;
            if (segmentRatio < 1.0f) {
                segmentRatio = 0;
            }
            // The quad ends across meet at full width: for a left turn from meet - 2 * width to
            // meet, for a right turn from meet to meet + 2 * width.
            if (left) {
                verticesAndTex[12] = (float) (meet.x - widthX * 2 - viewOriginX) / mapScale;
                verticesAndTex[13] = (float) (meet.y - widthY * 2 - viewOriginY) / mapScale;
                verticesAndTex[14] = offsetZ;
                verticesAndTex[15] = 1;
                verticesAndTex[16] = segmentRatio;
                verticesAndTex[17] = 0;

                verticesAndTex[18] = (float) (meet.x - viewOriginX) / mapScale;
                verticesAndTex[19] = (float) (meet.y - viewOriginY) / mapScale;
                verticesAndTex[20] = offsetZ;
                verticesAndTex[21] = 1;
                verticesAndTex[22] = segmentRatio;
                verticesAndTex[23] = 1;
            } else {
                verticesAndTex[12] = (float) (meet.x - viewOriginX) / mapScale;
                verticesAndTex[13] = (float) (meet.y - viewOriginY) / mapScale;
                verticesAndTex[14] = offsetZ;
                verticesAndTex[15] = 1;
                verticesAndTex[16] = segmentRatio;
                verticesAndTex[17] = 0;

                verticesAndTex[18] = (float) (meet.x + widthX * 2 - viewOriginX) / mapScale;
                verticesAndTex[19] = (float) (meet.y + widthY * 2 - viewOriginY) / mapScale;
                verticesAndTex[20] = offsetZ;
                verticesAndTex[21] = 1;
                verticesAndTex[22] = segmentRatio;
                verticesAndTex[23] = 1;
            }
            Drawable currentDrawable = new LineSegmentItem(textureId, featureId, verticesAndTex, 4, null) {
                @Override
                public void draw() {
                    program.bindTexture(textureId);
                    vertexBuffer.setAttribute(0, program.positionAttribute, 4, vertexStride);
                    vertexBuffer.setAttribute(4, program.texCoordLocation, 2, vertexStride);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer
                            .getVertexCount());
                }
            };
            drawables.add(currentDrawable);
            // Fan centred on meet from this quad's outer end corner to the next segment's outer
            // start corner, both a full line width from meet, so the fan radius equals lineWidth.
            addRoundJoin(feature, info, offsetZ, left, meet,
                    left ? new Coordinate(meet.x - widthX * 2, meet.y - widthY * 2) : new Coordinate(meet.x + widthX * 2, meet.y + widthY * 2),
                    left ? new Coordinate(meet.x - nextWidthX * 2, meet.y - nextWidthY * 2) : new Coordinate(meet.x + nextWidthX * 2, meet.y + nextWidthY * 2));
            // The next quad starts across from this meet, so quad and fan share the same edge.
            last = meet;
            lastSide = left;

        }

    }


    /**
     * One drawable piece of a line: draw() issues its GL calls, getFeatureId ties it to its
     * feature for removal, and release is called before it is dropped.
     */
    private interface Drawable {
        void draw();
        String getFeatureId();
        void release();
    }

    /**
     * Returns the unit vector perpendicular to the segment start to end, not its heading; which
     * side counts as + follows Vector2.perpendicular. Two equal points give a zero vector, whose
     * normalized result is decided by Vector2.
     */
    private Vector2 getDirection(Coordinate start, Coordinate end) {
        Vector2 vector2 = new Vector2(
                (float) (end.x - start.x),
                (float) (end.y - start.y)
        );
        // Rotating before normalizing gives a normal of length 1, so callers can scale it directly
        // by half the line width.
        vector2 = Vector2.perpendicular(vector2);
        return Vector2.normalized(vector2);
    }

    /**
     * Called per frame by the layer base: one shader setup, then every piece in build order.
     */
    @Override
    protected void draw(GLMapContext context) {
        // With depth testing off, later pieces paint over earlier ones, so joins and quads overlap
        // by draw order rather than by z.
        context.disableDepthTest();
        program.useProgram();
        program.setMatrices(context.getProjectionMatrix(), context.getCamera().getViewMatrix(), context.getModelViewMatrix());
        // Iterates the live list, so building or removing pieces while this loop runs would throw
        // ConcurrentModificationException.
        for (Iterator<Drawable> iterator = drawables.iterator();
             iterator.hasNext(); ) {
            Drawable drawable =  iterator.next();
            drawable.draw();
        }
    }

    /**
     * Texture-only shader: the vertex stage multiplies the 4-component position by projection,
     * view and model matrices, and the fragment stage outputs the texel at the interpolated
     * texture coordinate unchanged.
     */
    private BaseShader program = new BaseShader(
            //顶点着色器
            "uniform mat4 viewMatrix;\n" +
                    "uniform mat4 projectionMatrix;\n" +
                    "uniform mat4 modelMatrix;\n" +
                    "attribute vec4 a_Position;\n" +
                    "attribute vec2 a_TextureCoor;\n" +
                    "attribute vec3 a_Color;\n" +
                    "varying vec2 v_TextureCoor;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    v_TextureCoor = a_TextureCoor;\n" +
                    "    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n" +
                    "}\n",
            //片段着色器
            "precision mediump float; \n" +
                    "uniform sampler2D u_TextureUnit;\n" +
                    "varying vec4 v_Color;\n" +
                    "varying vec2 v_TextureCoor;\n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(u_TextureUnit, v_TextureCoor);\n" +
                    "}");


    /**
     * Uploaded texture id plus the bitmap's pixel size, kept so later lines can compute the aspect
     * ratio without reloading the image.
     */
    private static class TextureInfo {
        public TextureInfo(int textureId, int width, int height) {
            this.textureId = textureId;
            this.width = width;
            this.height = height;
        }

        public int textureId;
        public int width;
        public int height;
    }

    /**
     * Removes the feature and every piece built for it, returning true when at least one piece
     * matched. When drawables is empty it returns false before touching features.
     */
    public boolean removeByFeatureId(String featureId) {
        // Early exit also covers a null list, which the field initializer otherwise rules out.
        if (null == drawables || drawables.size() == 0) {
            return false;
        }
        if (null != features) {
            features.removeFeature(featureId);
        }
        boolean removed = false;
        for (Iterator<Drawable> iterator = drawables.iterator();
            iterator.hasNext(); ) {
            Drawable drawable =  iterator.next();
            // String comparison through StringUtils, so pieces of every feature sharing this id
            // are removed in one pass.
            if (StringUtils.isEqual(drawable.getFeatureId(), featureId)) {
                drawable.release();
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Base for every piece: owns the vertex buffer built from the interleaved array and remembers
     * the texture and feature it belongs to; subclasses supply only the draw call.
     */
    private static abstract class LineSegmentItem implements Drawable {
        protected VertexBuffer vertexBuffer;
        protected String featureId;
        protected int textureId;

        /**
         * vertexCount is the number of vertices in verticesAndTex: 4 for segment quads, 3 for the
         * join triangle, one per fan point for round joins.
         */
        protected LineSegmentItem(int textureId, String featureId, float[] verticesAndTex, int vertexCount, float[] colors) {
            // colors is passed as null by every caller shown, so the buffer holds only the
            // position and texture-coordinate floats.
            this.vertexBuffer = new VertexBuffer(verticesAndTex, vertexCount, colors);
            this.featureId = featureId;
            this.textureId = textureId;
        }

        @Override
        public String getFeatureId() {
            return featureId;
        }

        @Override
        public void release() {

        }
    }

    @Override
    public int getLayerType() {
        return 4;
    }


    /**
     * Empties features (creating it if null) and releases and drops every piece; the texture cache
     * and lineJoin setting are kept.
     */
    public void clear() {
        if(null == features){
            features = new FeatureCollection();
        }else{
            features.clearAllFeature();
        }
        // Each piece is released before the list is cleared, so no piece is dropped without its
        // release call.
        for (Iterator<Drawable> iterator = drawables.iterator();
             iterator.hasNext(); ) {
            Drawable drawable =  iterator.next();
            drawable.release();
        }
        this.drawables.clear();
    }

    /**
     * Returns the live collection, not a copy, so changes made through it are seen by this layer.
     */
    public FeatureCollection getFeatures(){
        return features;
    }

    /**
     * Join style options; see lineJoin for which builder each selects.
     */
    public enum LineJoin {
        TRIANGLE,
        ROUND
    }

}
