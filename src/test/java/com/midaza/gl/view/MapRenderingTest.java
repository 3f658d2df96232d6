/*
 * Tests the rendering pipeline and camera through the map widget, with a building shown before
 * each test. Setup takes the MapView child, extracts its Robolectric shadow to count frames and
 * check idleness, and waits for the first idle frame. Most checks read private fields and methods
 * by name through reflection. Every read of GL-side state comes after waitDrawn has seen the GL
 * thread idle and its condition true; onGl runs work as a single event on the GL thread and then
 * waits the same way. Tests that draw their own planar graphs replace the floor shown at setup, so
 * later lookups by id see only the new features.
 */
package com.midaza.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import com.example.standin.ShadowGLSurfaceView;
import com.midaza.gl.GLMapContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.MapTestSupport;
import com.midaza.gl.camera.CameraPosition;
import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.camera.MapCamera;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.label.vertex.Vertex;
import com.midaza.gl.label.vertex.VertexCache;
import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.layer.BackgroundLayer;
import com.midaza.gl.layer.BaseLayer;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.layer.LabelLayer;
import com.midaza.gl.layer.NavigationLineRenderer;
import com.midaza.gl.layer.RoadNetLayer;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.option.SymbolRenderRule;
import com.midaza.gl.option.SymbolRenderRuleII;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.plugin.text.TextTransition;
import com.midaza.gl.render.BufferedObject;
import com.midaza.gl.render.feature.BufferedShape;
import com.midaza.gl.render.feature.FeatureLabel;
import com.midaza.gl.render.feature.FeaturePolygon;
import com.midaza.gl.render.feature.PolygonLayer;
import com.midaza.gl.render.feature.ShapeFactory;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.view.event.OnMapRotateChangedListener;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rendering pipeline and the camera through Midaza as an app embeds it, with the map-service
 * stand-in and the GL host stand-in. GL-side state is read once the GL thread is idle.
 */
public class MapRenderingTest extends MapTestSupport {
    /**
     * Feature id used by most tests; it names an area on the floor shown at setup.
     */
    private static final String P01 = "0A2L01F01P01";
    private MapView mapView;
    private ShadowGLSurfaceView host;

    @Before
    public void show() {
        // Must run before the child lookup, because the MapView only exists once the building is
        // shown.
        showBuilding();
        mapView = (MapView) midaza.getChildAt(0);
        // The shadow exposes frame counts and idleness for the waits below.
        host = Shadow.extract(mapView);
        // An always-true condition simply waits for the first idle point after setup.
        waitDrawn(() -> true);
    }

    @Test
    public void loadedFloorIsDrawnAndDrawnGraphsReplaceIt() throws Exception {
        // The first event is "ready", and the floor's begin event comes before its end event.
        assertEquals("ready", events.get(0));
        assertTrue(events.indexOf("begin 0A2L01F01") < events.indexOf("end 0A2L01F01"));
        assertTrue(midaza.checkMapInitCompleted());
        for (String name : new String[]{"frame", "frameLine", "area", "areaLine", "areaText", "facility",
                "navigationLayer", "modelLayer"}) {
            assertNotNull(name, mapView.getLayer(name));
        }
        // "area" was reported loaded only once every shape had been built and uploaded.
        for (String id : new String[]{P01, "0A2L01F01R01", "0A2L01F01W01", "0A2L01F00E01"}) {
            // An initState of 1 marks a shape that has been built and uploaded; it is checked on
            // every listed id, including one from another floor id.
            assertEquals(id, 1, ((AtomicInteger) field(area().findItemById(id), "initState")).get());
        }
        // Fill colours come from the style: the P01 area uses the green area fill.
        assertEquals(rgba(0xFFA5D6A7), fill(midaza, P01));
        assertEquals(rgba(0xFF757575), fill(midaza, "0A2L01F01W01"));
        // The frame square is flat: two triangles, no side walls.
        assertEquals(6, field(((FeatureLayer) mapView.getLayer("frame")).findItemById("0A2L01F01FR"), "indexCount"));
        assertEquals(2, ((LabelLayer) mapView.getLayer("facility")).getLabels().size());
        assertNotNull(((LabelLayer) mapView.getLayer("areaText")).findLabel("0A2L01F01R01"));
        // More than one frame means drawing kept going after the first frame.
        assertTrue(host.getFramesDrawn() > 1);

        // A graph handed to drawMapPlanarGraph replaces the floor on screen.
        HashMap<String, FeatureCollection> layers = new HashMap<>();
        // Frame square of side 50 starting at 13555600, 3656000, with a 10-unit area square inside
        // it.
        layers.put("frame", collection(square("X1FR", 13555600, 3656000, 50)));
        layers.put("area", collection(square("X1A1", 13555610, 3656010, 10)));
        midaza.drawMapPlanarGraph(new PlanarGraph("0A2L01X1", layers));
        // The end event for the new floor id marks the moment its layers are loaded.
        waitDrawn(() -> events.contains("end 0A2L01X1"));
        assertEquals("0A2L01X1", midaza.getCurrentFloorId());
        // The old floor's features are gone from the area layer rather than kept beside the new
        // ones.
        assertNull(area().findItemById(P01));
        assertEquals(1, ((AtomicInteger) field(area().findItemById("X1A1"), "initState")).get());
        // The centre is the middle of the new frame: 13555600 + 25 = 13555625 and 3656000 + 25 =
        // 3656025.
        Coordinate centre = midaza.getMapCenter();
        assertEquals(13555625, centre.x, 1e-6);
        assertEquals(3656025, centre.y, 1e-6);
    }

    @Test
    public void featureColoursAndLabelsChange() {
        // The varargs form sets one colour on several ids at once.
        midaza.updateMapRendererColor(0xFFFF0000, P01, "0A2L01F01P02");
        waitDrawn(() -> rgba(0xFFFF0000).equals(fill(midaza, P01)));
        assertEquals(rgba(0xFFFF0000), fill(midaza, "0A2L01F01P02"));
        // Overloads with the id first, and with an id-to-colour map, apply the same kind of
        // change.
        midaza.updateMapRendererColor("0A2L01F01P03", 0xFF0000FF);
        HashMap<String, Integer> colours = new HashMap<>();
        colours.put("0A2L01F01R01", 0xFF00FF00);
        midaza.updateMapRendererColor(colours);
        // Waiting on the last change is enough, because the earlier one checked on the next line
        // has already been drawn by then.
        waitDrawn(() -> rgba(0xFF00FF00).equals(fill(midaza, "0A2L01F01R01")));
        assertEquals(rgba(0xFF0000FF), fill(midaza, "0A2L01F01P03"));

        // Resetting one id returns it to its style fill while the others keep their set colours.
        midaza.resetMapRendererColor("0A2L01F01P03");
        waitDrawn(() -> rgba(0xFFA5D6A7).equals(fill(midaza, "0A2L01F01P03")));
        assertEquals(rgba(0xFFFF0000), fill(midaza, P01));
        // Resetting all returns each area to its own style colour, whatever its fill was before.
        midaza.resetMapAllRendererColor();
        waitDrawn(() -> rgba(0xFFA5D6A7).equals(fill(midaza, P01)));
        assertEquals(rgba(0xFFD7E3F4), fill(midaza, "0A2L01F01R01"));

        final LabelLayer texts = (LabelLayer) mapView.getLayer("areaText");
        final FeatureLabel before = texts.findLabel(P01);
        // A label that has loaded asks for a re-layout.
        waitDrawn(() -> (boolean) field(map().getLabelManager(), "labelsDirty"));
        // Changing a text replaces the label object, so the wait compares identity with the label
        // held before.
        midaza.updateMapRendererText("areaText", P01, "Booked");
        waitDrawn(() -> texts.findLabel(P01) != before);
        // The new text is stored in the feature's "display" property.
        assertEquals("Booked", texts.findLabel(P01).getFeature().getStringProperty("display"));
        final FeatureLabel booked = texts.findLabel(P01);
        // A facility label has no text option; its icon's transition still has a cache id.
        assertEquals("GlideTextTransitionOptionstruenull", new TextTransition(true, null).getId());
        midaza.updateMapRenderersTextsize("areaText", 20);
        // The size is read from the label's private style, since a new label is built for it.
        waitDrawn(() -> ((StyleData.MarkerStyleData) field(texts.findLabel(P01), "style")).textSize == 20);
        // The label replaced for the new size is released.
        assertNull(field(booked, "listener"));

        // The visibility rule hides every areaText label whose display value is "Office".
        midaza.submitMapSymbolRenderRule(new SymbolRenderRule("areaText", new String[]{"display"}) {
            @Override
            public boolean visibility(String[] value) {
                return !"Office".equals(value[0]);
            }
        });
        // The second rule pins labels whose display is "Booked", which P01 became above.
        midaza.submitMapSymbolRenderRule(new SymbolRenderRuleII("areaText", new String[]{"display"}) {
            @Override
            public boolean isAlwaysRender(String[] value) {
                return "Booked".equals(value[0]);
            }
        });
        // Pinning shows that both rules have been applied; the checks after it rely on that.
        waitDrawn(() -> texts.findLabel(P01).isPinned());
        assertFalse(texts.findLabel("0A2L01F01R01").isEnabled());
        assertTrue(texts.findLabel(P01).isEnabled());
        // A label that matches neither rule is left unpinned.
        assertFalse(texts.findLabel("0A2L01F01P02").isPinned());
    }

    @Test
    public void cameraMovesAndReadsBack() {
        final List<Double> bearings = new ArrayList<>();
        // The listener records each bearing it is told about, so the last entry can be checked.
        midaza.setOnMapRotateChangedListener(new OnMapRotateChangedListener() {
            @Override
            public void onMapRotateChanged(double rotate) {
                bearings.add(rotate);
            }
        });
        final double zoom = midaza.getMapZoomLevel();
        // Zooming in lowers the reported level by 0.5, and zooming out restores it.
        midaza.zoomInLevel();
        waitDrawn(() -> Math.abs(midaza.getMapZoomLevel() - (zoom - 0.5)) < 1e-3);
        midaza.zoomOutLevel();
        waitDrawn(() -> Math.abs(midaza.getMapZoomLevel() - zoom) < 1e-3);

        midaza.animateCameraFrame(CameraUpdateFactory.rotation(45), 100, null);
        waitDrawn(() -> Math.abs(midaza.getMapRotate() - 45) < 1e-3);
        // The listener's last reported value has to reach 45 too, not just the camera.
        waitDrawn(() -> !bearings.isEmpty() && Math.abs(bearings.get(bearings.size() - 1) - 45) < 1e-3);

        // In 3D mode with a 30° skew, the P01 shape's state reads 0; in 2D mode it reads 1, and
        // the next two waits check both the camera and the shape.
        midaza.setMap3dMode(30);
        waitDrawn(() -> Math.abs(midaza.getMapSkewAngle() - 30) < 1e-3);
        assertEquals(0, shapeState(P01));
        midaza.setMap2dMode();
        waitDrawn(() -> midaza.getMapSkewAngle() == 0 && shapeState(P01) == 1);
        midaza.setMap3dMode(30);
        waitDrawn(() -> Math.abs(midaza.getMapSkewAngle() - 30) < 1e-3 && shapeState(P01) == 0);

        // Screen and world coordinates invert each other, turned and tilted.
        float x = midaza.getWidth() / 3f;
        // The point is off centre on both axes: a third of the width across, and 40 below the
        // middle.
        float y = midaza.getHeight() / 2f + 40;
        Coordinate world = midaza.screenCoordinate2WorldCoordinate(x, y);
        Coordinate screen = midaza.worldCoordinate2ScreenCoordinate(world);
        assertEquals(x, screen.x, 0.05);
        assertEquals(y, screen.y, 0.05);
        // Round trip the other way, world to screen to world, within 1e-3.
        Coordinate p02 = new Coordinate(13555755.25, 3656062.5);
        Coordinate back = midaza.screenCoordinate2WorldCoordinate(
                (float) midaza.worldCoordinate2ScreenCoordinate(p02).x,
                (float) midaza.worldCoordinate2ScreenCoordinate(p02).y);
        assertEquals(p02.x, back.x, 1e-3);
        assertEquals(p02.y, back.y, 1e-3);

        // A position without a target equals only one without.
        CameraPosition turn = CameraUpdateFactory.rotation(45).getCameraPosition();
        CameraPosition aimed = CameraUpdateFactory.newTargetZoom(p02, -1, -1, 45).getCameraPosition();
        // Inequality is checked in both directions, while two positions built the same way compare
        // equal.
        assertNotEquals(turn, aimed);
        assertNotEquals(aimed, turn);
        assertEquals(turn, CameraUpdateFactory.rotation(45).getCameraPosition());
        // A sphere past a side plane of a wide view, but touching it, is visible (fov 60, aspect 2:
        // the plane lies 11.55 to the side at distance 10, widened by 1.53 for radius 1).
        MapCamera camera = new MapCamera(null, null, null, 0.5f);
        // The limit is 11.55 + 1.53 = 13.08 to the side, so a centre at 12.5 passes and one at
        // 13.5 is outside.
        assertTrue(camera.isVisible(new Vector3(12.5f, 0, 0), 1, 100, 0, 60, 2));
        assertFalse(camera.isVisible(new Vector3(13.5f, 0, 0), 1, 100, 0, 60, 2));

        // The corners span 13555720 to 13555740 and 3656070 to 3656090, so the camera centres on
        // 13555730, 3656080.
        midaza.moveMapToRect(new Coordinate(13555720, 3656090), new Coordinate(13555740, 3656070), 100, 0.3, null);
        waitDrawn(() -> Math.abs(midaza.getMapCenterPoint().x - 13555730) < 0.01
                && Math.abs(midaza.getMapCenterPoint().y - 3656080) < 0.01);
        // That middle point then projects to the centre of the view, within one pixel.
        Coordinate middle = midaza.worldCoordinate2ScreenCoordinate(new Coordinate(13555730, 3656080));
        assertEquals(midaza.getWidth() / 2f, middle.x, 1);
        assertEquals(midaza.getHeight() / 2f, middle.y, 1);

        // Bounds pull the centre back to their nearest edge.
        midaza.setMapBounds(new Coordinate(13555750, 3656090), new Coordinate(13555790, 3656040));
        // The target's x of 13555700 lies below the minimum, so it is pulled to 13555750; its y of
        // 3656080 lies inside and stays as it is.
        midaza.animateCameraFrame(CameraUpdateFactory.newTarget(new Coordinate(13555700, 3656080)), 100, null);
        waitDrawn(() -> Math.abs(midaza.getMapCenterPoint().x - 13555750) < 0.01
                && Math.abs(midaza.getMapCenterPoint().y - 3656080) < 0.01);
    }

    @Test
    public void geometryModelsAndRoadNetComeAndGo() throws Exception {
        Coordinate c = new Coordinate(13555760, 3656080);
        // Four points with the last repeating the first, so the outline has three distinct
        // corners.
        Coordinate[] square = {new Coordinate(13555720, 3656080), new Coordinate(13555730, 3656080),
                new Coordinate(13555730, 3656090), new Coordinate(13555720, 3656080)};
        // Five geometry renderers with ids 1 to 5; the layer's items list should hold one entry
        // each.
        midaza.submitMapCircleRenderer(1, c, 5, 0xFFFF0000, 2);
        midaza.submitMapFillCircleRenderer(2, c, 8, 0xFF00FF00, 0x800000FF, 2);
        midaza.submitMapPolygonRenderer(3, square, 0xFF000000, 3);
        midaza.submitMapFillPolygonRenderer(4, square, 0xFF000000, 0x80FF0000, 3);
        midaza.submitMapCircleRenderer(5, c, 5, 0x80FF0000, 2);
        waitDrawn(() -> count(mapView.getLayer("GeometryLayer"), "items") == 5);
        // A half-transparent colour carries its alpha itself; the item's opacity stays 1.
        assertEquals(1f, (float) field(((List<?>) field(mapView.getLayer("GeometryLayer"), "items")).get(4), "opacity"), 0);
        // Removing ids 1 and 5 leaves 3 items; clearing then leaves none.
        midaza.removeMapGeometryRenderer(1);
        midaza.removeMapGeometryRenderer(5);
        waitDrawn(() -> count(mapView.getLayer("GeometryLayer"), "items") == 3);
        midaza.clearMapGeometryRenderer();
        waitDrawn(() -> count(mapView.getLayer("GeometryLayer"), "items") == 0);

        // The folder is created and deleted by hand, since it is not used as a JUnit rule here.
        TemporaryFolder folder = new TemporaryFolder();
        folder.create();
        write(new File(folder.getRoot(), "box.mtl"), "newmtl grey\nKa 0.2 0.2 0.2\nKd 0.5 0.5 0.5\nKs 0 0 0\n");
        // Four vertices, one normal and two faces in v//vn form, using the single grey material.
        write(new File(folder.getRoot(), "box.obj"), "mtllib box.mtl\nusemtl grey\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 1\n"
                + "vn 0 0 1\nf 1//1 2//1 3//1\nf 1//1 3//1 4//1\n");
        double zoom = midaza.getMapZoomLevel();
        // Model id 7 is loaded compactly from the temporary folder and placed at point c.
        midaza.addMapModelRenderer(7, IModelLoader.FileType.SDCard, folder.getRoot() + "/", "box.obj", true,
                new ModelRenderOption(c, 1f, 90, 0, 0));
        waitDrawn(() -> count(mapView.getLayer("modelLayer"), "models") == 1);
        Object model = ((List<?>) field(mapView.getLayer("modelLayer"), "models")).get(0);
        // The matrix values are kept as a string, so the wait below can detect any change.
        final String placed = Arrays.toString(((Matrix4) field(model, "modelMatrix")).getValues());
        midaza.updateMapModelRendererOption(7, new ModelRenderOption(new Coordinate(13555700, 3656040), 3f, 0, 0, 0));
        waitDrawn(() -> !Arrays.toString(((Matrix4) field(model, "modelMatrix")).getValues()).equals(placed));
        // With the third option value at 0 instead of 90, the first matrix entry equals the 3f
        // passed in.
        assertEquals(3f, ((Matrix4) field(model, "modelMatrix")).getValues()[0], 1e-5);
        midaza.removeMapModelRenderer(7);
        waitDrawn(() -> count(mapView.getLayer("modelLayer"), "models") == 0);
        // Adding and removing a model leaves the zoom level exactly as it was.
        assertEquals(zoom, midaza.getMapZoomLevel(), 1e-9);
        folder.delete();

        GeometryFactory gf = MapEngine.GEOMETRY_FACTORY;
        Feature aisle = new Feature();
        aisle.setId("aisle");
        // The aisle runs horizontally along y = 3656069, from 13555705 to 13555795, and the node
        // lies on it.
        aisle.setGeometry(gf.createMultiLineString(new LineString[]{gf.createLineString(new com.vividsolutions.jts.geom.Coordinate[]{
                new com.vividsolutions.jts.geom.Coordinate(13555705, 3656069),
                new com.vividsolutions.jts.geom.Coordinate(13555795, 3656069)})}));
        Feature node = new Feature();
        node.setId("node");
        node.setGeometry(gf.createPoint(new com.vividsolutions.jts.geom.Coordinate(13555752, 3656069)));
        FeatureCollection roads = new FeatureCollection();
        roads.addFeature(aisle);
        roads.addFeature(node);
        // One colour and a width of 6 apply to both the line and the point.
        midaza.submitMapRoadNetRenderer(roads, 0xFF2196F3, 6f);
        // The layer may not exist yet; count gives -1 for a missing layer, so the wait keeps
        // polling instead of failing.
        waitDrawn(() -> mapView.getLayer("RoadNetLayer") != null && count(mapView.getLayer("RoadNetLayer"), "items") == 2);
        final List<?> items = (List<?>) field(mapView.getLayer("RoadNetLayer"), "items");
        // Only the feature whose "id" property is "aisle" changes colour, and the node keeps the
        // original blue.
        midaza.updateMapRoadNetRendererColor("id", "aisle", 0xFFFF9800);
        waitDrawn(() -> colours(items).contains(0xFFFF9800));
        assertTrue(colours(items).contains(0xFF2196F3));
        midaza.clearMapRoadNetRenderer();
        // The list read earlier is emptied in place, so the held reference shows the clear.
        waitDrawn(() -> items.isEmpty());
    }

    @Test
    public void backgroundLogoVisibilityAndLifecycle() throws Exception {
        Object renderer = field(mapView, "renderer");
        final Object background = field(renderer, "backgroundLayer");
        // Background channels are stored as floats, as ColorUtils gives them; the start value
        // comes from the default style's background.
        assertEquals(ColorUtils.getRed(0xFFF2F2F2), (float) field(background, "red"), 1e-6);
        midaza.changeMapBackgroundColor(0xFF336699);
        // Waiting on blue alone is enough, because red is checked afterwards from the same update.
        waitDrawn(() -> (float) field(background, "blue") == ColorUtils.getBlue(0xFF336699));
        assertEquals(ColorUtils.getRed(0xFF336699), (float) field(background, "red"), 1e-6);
        midaza.enableMapBackgroundImage();
        midaza.changeMapBackgroundImage(android.R.drawable.btn_star_big_on);
        waitDrawn(() -> (int) field(background, "resId") == android.R.drawable.btn_star_big_on);
        // A non-zero texture id shows the image was uploaded on the GL thread.
        assertNotEquals(0, field(background, "textureId"));
        midaza.disableMapBackgroundImage();
        midaza.changeMapBackgroundColor(0xFF000000);
        waitDrawn(() -> (float) field(background, "blue") == 0f);

        // The overlay layer holds the logo, whose default x is 80 dp in from the view's right
        // edge.
        final Object logo = field(renderer, "overlayLayer");
        assertTrue(((BaseLayer) logo).isVisible());
        assertNotEquals(0, field(logo, "textureId"));
        assertEquals(mapView.getWidth() - dp(80), (float) field(logo, "positionX"), 1);
        // The position is set just before the logo is disabled, and the new y still takes effect
        // while it is hidden.
        midaza.setMapLogoPosition(12, 34);
        midaza.disableMapLogo();
        waitDrawn(() -> !((BaseLayer) logo).isVisible() && (float) field(logo, "positionY") == 34f);
        midaza.enableMapLogo();
        waitDrawn(() -> ((BaseLayer) logo).isVisible());

        // Four different calls hide layers; waiting on the last one covers the three before it.
        midaza.setMapLayerVisibility("areaLine", false);
        midaza.setAreaTextLayerVisible(false);
        midaza.setFacilityLayerVisible(false);
        midaza.setNavigateLayerVisible(false);
        waitDrawn(() -> !((BaseLayer) mapView.getLayer("navigationLayer")).isVisible());
        for (String name : new String[]{"areaLine", "areaText", "facility"}) {
            assertFalse(name, ((BaseLayer) mapView.getLayer(name)).isVisible());
        }
        // Hiding the area's outline layer leaves the area layer itself visible.
        assertTrue(((BaseLayer) mapView.getLayer("area")).isVisible());
        midaza.setAreaTextLayerVisible(true);
        waitDrawn(() -> ((BaseLayer) mapView.getLayer("areaText")).isVisible());

        // An empty anonymous FpsEvent; the check is only that the renderer stores this same
        // instance.
        FpsEvent fps = new FpsEvent() {
        };
        midaza.setMapFPSEvent(fps);
        assertSame(fps, field(renderer, "fpsEvent"));
        // After pause, resume and low memory, a colour change must still produce a new frame.
        midaza.onPause();
        midaza.onResume();
        midaza.onLowMemory();
        int frames = host.getFramesDrawn();
        midaza.updateMapRendererColor(0xFFFF0000, P01);
        waitDrawn(() -> host.getFramesDrawn() > frames);
        // After onDestroy the layers are gone and later calls draw nothing.
        midaza.onDestroy();
        assertNull(mapView.getLayer("area"));
        // Frame count after destroy; neither the colour change nor the zoom below may add to it.
        int last = host.getFramesDrawn();
        midaza.updateMapRendererColor(0xFF00FF00, P01);
        midaza.zoomInLevel();
        // Only idleness is awaited, since no condition can become true once the map is destroyed.
        waitDrawn(() -> host.isIdle());
        assertEquals(last, host.getFramesDrawn());
    }

    @Test
    public void meshesKeepTheirWallsAndRingsApart() throws Exception {
        // An extruded room keeps its side walls (2 top triangles, 4 x 6 wall indices); flat, only its top.
        assertEquals(30, field(area().findItemById("0A2L01F01R01"), "indexCount"));
        assertEquals(6, field(area().findItemById("0A2L01F01R01"), "indexCountAlt"));

        // Walls follow each ring; none joins a shell to its hole or one part to the next.
        String holed = ring(0, 0, 10) + "," + ring(3, 3, 3);
        // Two squares of side 4 at offsets 20,0 and 30,10, as separate polygons of one
        // MultiPolygon.
        String two = "[" + ring(20, 0, 4) + "],[" + ring(30, 10, 4) + "]";
        HashMap<String, FeatureCollection> layers = new HashMap<>();
        layers.put("frame", collection(square("X2FR", 13555600, 3656000, 50)));
        FeatureCollection areas = new FeatureCollection();
        Feature h1 = shape("H1", "Polygon", "[" + holed + "]", "");
        areas.addFeature(h1);
        areas.addFeature(shape("M1", "MultiPolygon", "[" + two + "]", ""));
        // W1 has the same rings as H1 but a non-empty name4 value.
        areas.addFeature(shape("W1", "Polygon", "[" + holed + "]", "墙体"));
        layers.put("area", areas);
        midaza.drawMapPlanarGraph(new PlanarGraph("0A2L01X2", layers));
        waitDrawn(() -> events.contains("end 0A2L01X2"));
        // The rings are squares whose corners are diagonal to each other, so every wall faces along an axis.
        for (String id : new String[]{"H1", "W1"}) {
            for (Vertex v : ((VertexCache) field(area().findItemById(id), "primaryGeometry")).vertices()) {
                // A wall from shell corner 0,0 to hole corner 3,3 would have a diagonal normal
                // with both nx and ny non-zero.
                assertTrue(id, v.nx == 0 || v.ny == 0);
            }
        }
        // So do the outlines: each line runs along an axis.
        AreaLineLayer areaLine = (AreaLineLayer) mapView.getLayer("areaLine");
        // An outline layer for H1 alone, using the style of the areaLine layer's first segment.
        PolygonLayer outline = new PolygonLayer(areaLine, (AreaLineLayer.StyleKey) field(
                ((List<?>) field(areaLine, "segments")).get(0), "style"), Arrays.asList(h1));
        // buildGeometry belongs to the private nested BuildTask; it is reached by reflection and
        // called on a new instance with the layer and 0f.
        Class<?> task = Class.forName(PolygonLayer.class.getName() + "$BuildTask");
        Method build = task.getDeclaredMethod("buildGeometry", PolygonLayer.class, float.class);
        build.setAccessible(true);
        Constructor<?> make = task.getDeclaredConstructor();
        make.setAccessible(true);
        Object lines = build.invoke(make.newInstance(), outline, 0f);
        // Indices come in pairs, one line segment per pair, so the loop steps by 2.
        short[] indices = (short[]) field(lines, "indices");
        List<Vertex> points = new ArrayList<>(((VertexCache) field(lines, "geometry")).vertices());
        for (int i = 0; i < indices.length; i += 2) {
            Vertex from = points.get(indices[i]);
            Vertex to = points.get(indices[i + 1]);
            // A segment joining the shell to the hole would change both x and y.
            assertTrue(from.x == to.x || from.y == to.y);
        }
    }

    @Test
    public void releasedOrOddLayersStayWhole() throws Exception {
        final GLMapContext map = map();
        // Shapes released while their builds are pending upload nothing afterwards.
        AreaLineLayer areaLine = (AreaLineLayer) mapView.getLayer("areaLine");
        Object lines = ((List<?>) field(areaLine, "segments")).get(0);
        FeaturePolygon room = (FeaturePolygon) area().findItemById("0A2L01F01R01");
        // A new layer over the same features as the first segment, so it has real work to build.
        final PolygonLayer pending = new PolygonLayer(areaLine, (AreaLineLayer.StyleKey) field(lines, "style"),
                (List<Feature>) field(lines, "features"));
        StyleData.PolygonStyleData style = (StyleData.PolygonStyleData) field(room, "style");
        // One shape built for a single feature and one for a list of features, both in the room's
        // style.
        final BufferedShape shape = ShapeFactory.create(area(), style, room.getFeature());
        final BufferedShape group = ShapeFactory.create(area(), style, Arrays.asList(room.getFeature()));
        // Each object is updated and then released at once on the GL thread, so any build that
        // update starts is still pending at release.
        onGl(() -> {
            for (BufferedObject built : new BufferedObject[]{pending, shape, group}) {
                built.update(map);
                built.release();
            }
        });
        // Once the dispatcher has no pending tasks, every build has finished; one more frame lets
        // uploads run.
        waitUntil(() -> ((Collection<?>) field(map.getDispatcher(), "pendingTasks")).isEmpty());
        waitDrawn(() -> true);
        // Nothing was uploaded: no indices and no auxiliary buffers.
        assertEquals(0, field(pending, "indexCount"));
        assertNull(field(shape, "auxBuffer"));
        assertNull(field(group, "auxBuffer"));

        // A background built with a colour takes an image; hidden, its quad is not drawn.
        final BackgroundLayer background = new BackgroundLayer(map, 1, 1, 1);
        // The array lets the GL-thread lambda pass the flag back to the test thread.
        final boolean[] depthTest = new boolean[1];
        onGl(() -> {
            // The image is set on a background built with a colour, then uploaded.
            background.setDrawableResource(android.R.drawable.btn_star_big_on);
            background.update(map);
            // Depth testing is on before the hidden update, and the flag read afterwards shows it
            // is still on.
            map.enableDepthTest();
            background.setVisible(false);
            background.update(map);
            depthTest[0] = ((AtomicBoolean) field(map, "depthTestEnabled")).get();
        });
        waitDrawn(() -> true);
        assertTrue(depthTest[0]);

        // Three points in a row: the route is drawn with either join.
        final NavigationLineRenderer navigation = (NavigationLineRenderer) mapView.getLayer("navigationLayer");
        // Three points on one straight line at y = 3656069.
        final Feature route = shape("route", "LineString", "[[13555710,3656069],[13555730,3656069],[13555750,3656069]]", "");
        onGl(() -> {
            navigation.drawNavigationLine(route, "default");
            set(navigation, "lineJoin", NavigationLineRenderer.LineJoin.TRIANGLE);
            navigation.drawNavigationLine(route, "default");
        });
        waitDrawn(() -> true);
        // Six drawables are counted after both calls.
        assertEquals(6, count(navigation, "drawables"));

        // A graph without a data map adds nothing to a merge.
        assertEquals("F", PlanarGraphUtils.mergePlanarGraphs(null, new PlanarGraph("F", null, 0, 0)).getFloorId());
    }

    @Test
    public void queriesSkipFeaturesWithoutThatPropertyOrGeometry() throws Exception {
        FeatureCollection features = new FeatureCollection();
        features.addFeature(square("Q1", 13555600, 3656000, 10));
        // Q2 has neither geometry nor properties, so each query must step over it without failing.
        Feature bare = new Feature();
        bare.setId("Q2");
        features.addFeature(bare);
        FeatureLayer layer = new FeatureLayer(map(), "area", features);
        // The lower-case pattern "q1" still finds Q1's display value "Q1", and Q2 has no display
        // to match.
        assertEquals(1, layer.queryFeaturesByPattern("display", "q1").size());
        // The point lies inside Q1's 10-unit square; Q2 has no geometry to test.
        assertEquals(1, layer.featuresAtPoint(new Coordinate(13555605, 3656005)).size());
    }

    @Test
    public void roadNetDrawsEachPartAndSortsAnyItems() throws Exception {
        VertexCache one = new VertexCache();
        // One vertex gives 8 floats in the position-colour array.
        one.indexOf(new Vertex().setPosition(1, 2, 3));
        assertEquals(8, one.getPositionColors().length);

        GeometryFactory gf = MapEngine.GEOMETRY_FACTORY;
        RoadNetLayer roads = new RoadNetLayer(map());
        // Points of different sizes and lines of different lengths, in turn: sorting them keeps its contract.
        for (int i = 0; i < 32; i++) {
            Feature feature = new Feature();
            feature.setId("r" + i);
            com.vividsolutions.jts.geom.Coordinate[] line = new com.vividsolutions.jts.geom.Coordinate[i + 2];
            for (int k = 0; k < line.length; k++) {
                line[k] = new com.vividsolutions.jts.geom.Coordinate(13555700 + k, 3656069);
            }
            feature.setGeometry(i % 2 == 0 ? gf.createPoint(line[0])
                    : gf.createMultiLineString(new LineString[]{gf.createLineString(line)}));
            roads.addFeature(feature, 0xFF2196F3, i);
        }
        List<?> items = (List<?>) field(roads, "items");
        for (int i = 0; i < 32; i++) {
            // After adding, the 16 lines sit at indices 0 to 15 and the 16 points at 16 to 31.
            assertEquals(i >= 16, ((RoadNetLayer.RoadItem) items.get(i)).getFeature().getGeometry() instanceof com.vividsolutions.jts.geom.Point);
        }

        // Two apart parts of one road: two segments of length 1, nothing between them.
        Feature road = new Feature();
        road.setGeometry(gf.createMultiLineString(new LineString[]{
                gf.createLineString(new com.vividsolutions.jts.geom.Coordinate[]{
                        new com.vividsolutions.jts.geom.Coordinate(13555700, 3656069), new com.vividsolutions.jts.geom.Coordinate(13555701, 3656069)}),
                gf.createLineString(new com.vividsolutions.jts.geom.Coordinate[]{
                        new com.vividsolutions.jts.geom.Coordinate(13555750, 3656080), new com.vividsolutions.jts.geom.Coordinate(13555751, 3656080)})}));
        RoadNetLayer parts = new RoadNetLayer(map());
        parts.addFeature(road, 0xFF2196F3, 6);
        Object item = ((List<?>) field(parts, "items")).get(0);
        // drawMode and drawCount are private no-argument methods, called through the call helper.
        int mode = (int) call(item, "drawMode");
        int drawn = (int) call(item, "drawCount");
        float[] data = ((VertexCache) field(item, "cache")).getPositionColors();
        List<Double> lengths = new ArrayList<>();
        // With GL_LINES each pair of vertices is one segment, so the loop steps 2; otherwise
        // consecutive vertices form segments, so it steps 1. Vertex i's x and y sit at 8i and 8i +
        // 1, and multiplying by the map scale turns stored lengths back into world units.
        for (int i = 0; i + 1 < drawn; i += mode == GLES20.GL_LINES ? 2 : 1) {
            lengths.add(Math.hypot(data[8 * i + 8] - data[8 * i], data[8 * i + 9] - data[8 * i + 1]) * map().getMapScale());
        }
        // Exactly two segments of length 1, so no segment joins 13555701, 3656069 to 13555750,
        // 3656080.
        assertEquals(2, lengths.size());
        assertEquals(1, lengths.get(0), 1e-3);
        assertEquals(1, lengths.get(1), 1e-3);
    }

    @Test
    public void queuedEventPassesWhenTheSurfaceReturnsBeforeItWaits() throws Exception {
        final MapRenderer renderer = (MapRenderer) field(mapView, "renderer");
        final GLMapContext map = map();
        // The surface is gone before the caller queues its event.
        renderer.surfaceDestroyed(null);
        Thread caller = new Thread(() -> map.queueEvent(() -> { }));
        // The caller has seen the surface gone and waits for the lock while the surface returns.
        synchronized (field(renderer, "surfaceLock")) {
            caller.start();
            // Spin until the caller is BLOCKED on surfaceLock, which the test holds.
            while (caller.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            // The surface comes back while the caller is still waiting for the lock.
            renderer.surfaceCreated(null);
        }
        // If the thread is still alive after 3 seconds, the queued event never got through.
        caller.join(3000);
        boolean blocked = caller.isAlive();
        // Interrupting stops a stuck caller from outliving the test.
        caller.interrupt();
        assertFalse(blocked);
    }

    // ---------------------------------------------------------------- helpers

    private GLMapContext map() {
        // The GL map context is read from the renderer's private "map" field.
        return (GLMapContext) field(field(mapView, "renderer"), "map");
    }

    /** Runs r as one event on the GL thread. */
    private void onGl(Runnable r) {
        mapView.queueEvent(r);
        waitDrawn(() -> true);
    }

    /**
     * Looks only at fields declared on the object's own class, not inherited ones; any failure
     * becomes an AssertionError.
     */
    private static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls a no-argument method declared on the object's own class.
     */
    private static Object call(Object owner, String name) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    /** A closed square ring, its corner that far from 13555610, 3656010. */
    private static String ring(double x, double y, double size) {
        // Offsets are relative to 13555610, 3656010; for example ring(3, 3, 3) spans 13555613 to
        // 13555616 in x.
        x += 13555610;
        y += 3656010;
        // Five points, the last repeating the first, so the ring is closed.
        return "[[" + x + "," + y + "],[" + (x + size) + "," + y + "],[" + (x + size) + "," + (y + size) + "],["
                + x + "," + (y + size) + "],[" + x + "," + y + "]]";
    }

    private static Feature shape(String id, String type, String coordinates, String name4) throws Exception {
        // Builds a GeoJSON feature that has only id and name4 properties.
        return Feature.fromJson(new JSONObject("{\"type\":\"Feature\",\"geometry\":{\"type\":\"" + type
                + "\",\"coordinates\":" + coordinates + "},\"properties\":{\"id\":\"" + id + "\",\"name4\":\"" + name4 + "\"}}"));
    }

    private FeatureLayer area() {
        return (FeatureLayer) mapView.getLayer("area");
    }

    private int shapeState(String id) {
        // "state" reads 0 while the map is in 3D mode and 1 in 2D mode, as the camera test shows.
        return ((AtomicInteger) field(area().findItemById(id), "state")).get();
    }

    private static List<Integer> colours(List<?> items) {
        List<Integer> colours = new ArrayList<>();
        for (Object item : items) {
            colours.add((Integer) field(item, "color"));
        }
        return colours;
    }

    private static int count(Object owner, String list) {
        // A missing owner gives -1 rather than an exception, so waits can poll for a layer that
        // does not exist yet.
        return owner == null ? -1 : ((Collection<?>) field(owner, list)).size();
    }

    private float dp(float dp) {
        // Converts dp to pixels with the display density.
        return dp * midaza.getResources().getDisplayMetrics().density;
    }

    private static Feature square(String id, double x, double y, double size) throws Exception {
        // Closed square ring starting at x, y; the display property is set to the id, which the
        // pattern query relies on.
        String ring = "[[" + x + "," + y + "],[" + (x + size) + "," + y + "],[" + (x + size) + "," + (y + size)
                + "],[" + x + "," + (y + size) + "],[" + x + "," + y + "]]";
        return Feature.fromJson(new JSONObject("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\","
                + "\"coordinates\":[" + ring + "]},\"properties\":{\"id\":\"" + id + "\",\"display\":\"" + id + "\"}}"));
    }

    private static FeatureCollection collection(Feature feature) {
        FeatureCollection collection = new FeatureCollection();
        collection.addFeature(feature);
        return collection;
    }

    private static void write(File file, String text) throws Exception {
        // FileWriter uses the platform's default charset, and try-with-resources closes the file
        // before the loader reads it.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    /** Waits until the condition holds once the GL thread is idle; what ended the GL thread is rethrown. */
    private void waitDrawn(Callable<Boolean> condition) {
        waitUntil(() -> {
            // Each poll waits up to 20 for idleness and only then evaluates the condition, so
            // GL-side state is never read mid-frame.
            host.waitForIdle(20);
            return host.isIdle() && condition.call();
        });
    }
}
