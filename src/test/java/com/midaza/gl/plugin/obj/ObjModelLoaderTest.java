/*
 * Tests the OBJ loader against a small model and its material library read from the file system,
 * using an application context from Robolectric. The load helper builds a new loader per call and
 * always passes the SDCard file type with the folder prefix. With compact set, the result is cast
 * to an IndexedModel, whose meshes are grouped by material and index into one shared interleaved
 * vertex array. Without it, the result is cast to a ShortModel that keeps one mesh per usemtl
 * block. The last two tests expect null, for a missing file and for a model with more vertices
 * than 16-bit indices can address.
 */
package com.midaza.gl.plugin.obj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midaza.gl.model.MaterialLibrary;
import com.midaza.gl.model.ModelBase;
import com.midaza.gl.model.ModelMesh;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.render.model.IndexedModel;
import com.midaza.gl.render.model.ShortModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A small OBJ model with its material library (src/test/resources/models), read from the file
 * system: three usemtl blocks, a quad and two triangles.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjModelLoaderTest {
    /**
     * The folder string is joined straight to file names, so it keeps a trailing slash; the
     * texture path check below expects exactly FOLDER + "blue.png".
     */
    private static final String FOLDER = new File("src/test/resources/models").getAbsolutePath() + "/";

    /**
     * The compact flag decides which model class comes back, and each test's cast relies on that
     * choice.
     */
    private ModelBase load(String file, boolean compact) {
        return new ObjModelLoader(RuntimeEnvironment.getApplication())
                .loadModel(IModelLoader.FileType.SDCard, FOLDER, file, compact);
    }

    @Test
    public void compactModelGroupsMeshesByMaterial() {
        IndexedModel model = (IndexedModel) load("tiny.obj", true);
        // The model has three blocks but only two keys: the second red block joins the first, and
        // key order follows first use, which the list comparison depends on.
        assertEquals(Arrays.asList("red", "blue"), new ArrayList<>(model.getMeshGroups().keySet()));
        List<ModelMesh> red = model.getMeshGroups().get("red");
        assertEquals(2, red.size());
        // The quad is split into 1-2-3 and 1-3-4.
        assertArrayEquals(new short[]{0, 1, 2, 0, 2, 3}, red.get(0).getIndices());
        // Indices point into the shared vertex array rather than restarting per mesh: the blue
        // triangle took 4 to 6, so the second red block starts at 7.
        assertArrayEquals(new short[]{7, 8, 9}, red.get(1).getIndices());
        assertArrayEquals(new short[]{4, 5, 6}, model.getMeshGroups().get("blue").get(0).getIndices());

        // Ten distinct position/texcoord/normal combinations of 8 floats each.
        float[] vertices = model.getVertices();
        assertEquals(80, vertices.length);
        // Vertex n starts at float 8n, so this slice is vertex 1, the second corner of the quad.
        assertArrayEquals(new float[]{1, 0, 0, 1, -0f, 0, 0, 1}, Arrays.copyOfRange(vertices, 8, 16), 0);
        // Offset 56 is 7 × 8, so this is vertex 7, the first corner of the second red triangle.
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(vertices, 56, 64), 0);
        // The bounds are taken from the positions, and on both of these sides the model reaches 1.
        assertEquals(1, model.getBounds().right, 0);
        assertEquals(1, model.getBounds().far, 0);

        // Materials come from the library file; the texture name is resolved against the model's
        // folder.
        MaterialLibrary.Material blue = model.getMaterials().getMaterial("blue");
        assertArrayEquals(new float[]{0, 0, 1}, blue.diffuse, 0);
        assertEquals(FOLDER + "blue.png", blue.textureFile);
        assertEquals(1, model.getMaterials().getMaterial("red").illumination);
    }

    @Test
    public void standardModelKeepsOneMeshPerBlock() {
        ShortModel model = (ShortModel) load("tiny.obj", false);
        // Without compaction the second red block stays a separate mesh, at index 2 after red and
        // blue.
        assertEquals(3, model.getMeshes().size());
        assertEquals("red", model.getMeshes().get(2).getName());
        assertTrue(model.getMaterials().getMaterials().containsKey("red"));
    }

    @Test
    public void missingModelGivesNull() {
        // A file that cannot be read makes the loader return null instead of throwing.
        assertNull(load("none.obj", true));
    }

    @Test
    public void modelPastSixteenBitIndicesGivesNull() throws Exception {
        // 65538 distinct vertices: indices past 65535 can't be drawn as unsigned shorts.
        File file = File.createTempFile("big", ".obj");
        file.deleteOnExit();
        StringBuilder obj = new StringBuilder("usemtl red\n");
        // Each vertex gets x = i, so all 65538 positions differ and none can be merged.
        for (int i = 0; i < 65538; i++) {
            obj.append("v ").append(i).append(" 0 0\n");
        }
        // Faces start at vertex 1 and step by 3 up to i = 65536, so the last face uses vertex
        // 65538 and every vertex is referenced; that last one needs zero-based index 65537.
        for (int i = 1; i < 65538; i += 3) {
            obj.append("f ").append(i).append(' ').append(i + 1).append(' ').append(i + 2).append('\n');
        }
        // The parent path gets the same trailing slash FOLDER has, because the loader joins folder
        // and name directly.
        Files.write(file.toPath(), obj.toString().getBytes("UTF-8"));
        assertNull(new ObjModelLoader(RuntimeEnvironment.getApplication())
                .loadModel(IModelLoader.FileType.SDCard, file.getParent() + "/", file.getName(), true));
    }
}
