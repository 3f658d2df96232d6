/*
 * Tests map styles in three ways: through the engine's registry of named styles, through a
 * StyleManager built directly on a JSON file, and through the theme source that lists themes and
 * writes a chosen style to a file. A feature carrying only a category property is what selects a
 * keyed style entry. The theme source answers through callbacks, so each request gets a Result
 * that the test awaits before reading its value or error. Before each test, external storage is
 * reported as mounted.
 */
package com.midaza.gl.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;

import com.midaza.gl.MapEngine;
import com.midaza.gl.MapTestSupport;
import com.midaza.gl.data.IMapThemeSource;
import com.midaza.gl.data.model.MapStyle;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.model.Feature;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Styles registered by MapEngine, and the map themes of the map-service stand-in.
 */
public class StyleAndThemeTest extends MapTestSupport {

    @Before
    public void mountStorage() {
        // Robolectric's shadow reports external storage as mounted for every test, so any code
        // that checks the storage state before reading or writing files sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Styles choose their entries by the "category" property, so a feature holding only that
     * property is enough to pick one.
     */
    private static Feature feature(String category) {
        Feature feature = new Feature();
        feature.getProperties().put("category", category);
        return feature;
    }

    @Test
    public void startRegistersDefaultStyleAndReloadKeepsIt() {
        // The default style exists as soon as the engine has started; this test loads no style
        // itself.
        StyleProvider style = MapEngine.getStyleManager(MapEngine.DEFAULT_STYLE_NAME);
        assertNotNull(style);
        assertEquals(Color.parseColor("#F2F2F2"), style.getBackgroundColor());
        // Category 22001000 matches a keyed area entry, while 23000000 resolves to a different
        // fill below.
        StyleData.PolygonStyleData space = style.getPolygonStyle("area", feature("22001000"));
        assertEquals(Color.parseColor("#A5D6A7"), space.fillColor);
        assertEquals(0.05f, space.height, 1e-6);
        assertEquals(Color.parseColor("#D7E3F4"), style.getPolygonStyle("area", feature("23000000")).fillColor);
        // A null feature still gets a style for the layer, so lookups do not need feature
        // properties.
        assertEquals(Color.parseColor("#E8E8E8"), style.getPolygonStyle("frame", null).fillColor);
        assertEquals("navigation_line.png", style.getIconStyle(null).iconName);

        // Reloading a registered name returns true, and the manager read back afterwards equals
        // the one from before.
        assertTrue(MapEngine.reloadStyle(context, MapEngine.DEFAULT_STYLE_NAME, "style.json"));
        assertEquals(style, MapEngine.getStyleManager(MapEngine.DEFAULT_STYLE_NAME));
        // An unregistered name returns false and leaves nothing registered under it.
        assertFalse(MapEngine.reloadStyle(context, "unknown", "style.json"));
        assertNull(MapEngine.getStyleManager("unknown"));
    }

    @Test
    public void styleFileIsReadAsWritten() throws Exception {
        File file = File.createTempFile("style", ".json");
        file.deleteOnExit();
        // The file opens with a // line that is not JSON, so the reader has to skip such lines
        // before parsing. The first area value, with no "key", is the fallback at height 1; the
        // second matches category 22001000 at height 2.
        Files.write(file.toPath(), ("// a comment line\n{\"mapBackgroundColor\": \"#F2F2F2\",\n"
                + " \"area\": {\"default\": {\"enableOutLine\": true, \"outLineWidth\": 2.5},\n"
                + "   \"style\": {\"keys\": [\"category\"], \"values\": [{\"height\": 1}, {\"key\": [\"22001000\"], \"height\": 2}]}},\n"
                + " \"areaText\": {\"default\": {\"foreGroundColor\": \"#333333\"},\n"
                + "   \"style\": {\"keys\": [\"category\"], \"values\": [{\"textSize\": 20}]}},\n"
                + " \"facility\": {\"style\": {\"keys\": [\"logo\"], \"values\": [{\"localIcon\": \"x.png\"}]}}}\n")
                .getBytes("UTF-8"));
        StyleProvider style = new StyleManager(context, file.getPath());
        assertEquals(Color.parseColor("#F2F2F2"), style.getBackgroundColor());
        StyleData.PolygonStyleData space = style.getPolygonStyle("area", feature("22001000"));
        // The height of 2 comes from the matching keyed entry, and the outline width of 2.5 comes
        // from the area's "default" block, so the two are combined.
        assertEquals(2, space.height, 0);
        assertEquals(2.5f, space.outLineWidth, 0);
        // The foreground colour is the label's text colour.
        assertEquals(Color.parseColor("#333333"), style.getLabelStyle("areaText", feature("22001000")).textColor);
        // The facility entries are keyed on "logo", which this feature lacks, yet the unkeyed
        // value still yields a label style.
        assertNotNull(style.getLabelStyle("facility", feature("22001000")));
    }

    @Test
    public void themeSourceListsThemesAndWritesStyleThatLoads() {
        IMapThemeSource themes = MapEngine.createMapThemeSource(context);
        Result<List<MapStyle>> list = new Result<>();
        // The list arrives through the callback; await blocks until the Result has been completed.
        themes.getMapStyle(list);
        List<MapStyle> styles = list.await().get();
        // Two themes come back in order: id 1 named "default", then "night".
        assertEquals(2, styles.size());
        assertEquals(1, styles.get(0).getMapStyleId());
        assertEquals("default", styles.get(0).getStyleName());
        assertEquals("night", styles.get(1).getStyleName());

        Result<String> path = new Result<>();
        // The style id is passed as a string; the callback delivers the path of the file that was
        // written.
        themes.getMapStyleJson("2", path);
        String file = path.await().get();
        assertTrue(new File(file).isFile());
        // The file is registered under the name "night", and its background colour is read back
        // from that registration.
        MapEngine.loadStyle(context, "night", file);
        assertEquals(Color.parseColor("#1E1E24"), MapEngine.getStyleManager("night").getBackgroundColor());
        // The default style reloads from that file in place.
        assertTrue(MapEngine.reloadStyle(context, MapEngine.DEFAULT_STYLE_NAME, file));
        assertEquals(Color.parseColor("#1E1E24"),
                MapEngine.getStyleManager(MapEngine.DEFAULT_STYLE_NAME).getBackgroundColor());
    }

    @Test
    public void themeSourceReportsBodiesItCannotUse() throws Exception {
        // Each request below uses the same source but a fresh Result, so an earlier outcome cannot
        // satisfy a later await.
        IMapThemeSource themes = MapEngine.createMapThemeSource(context);
        // Neither a style list nor a style.
        serve("{\"code\":0}", null);
        Result<List<MapStyle>> list = new Result<>();
        themes.getMapStyle(list);
        // A body with no style list fails the list request with DataException code 1; the style
        // request fails with code 2.
        assertEquals(1, ((DataException) list.await().error).getCode());
        Result<String> path = new Result<>();
        themes.getMapStyleJson("3", path);
        assertEquals(2, ((DataException) path.await().error).getCode());
        // 100 bytes announced, 3 sent: reading the body fails.
        serve("abc", 100);
        list = new Result<>();
        themes.getMapStyle(list);
        assertNotNull(list.await().error);
        path = new Result<>();
        themes.getMapStyleJson("3", path);
        assertNotNull(path.await().error);
    }
}
