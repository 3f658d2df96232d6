/*
 * Reads Wavefront OBJ geometry and its MTL material libraries, from app assets or the file system,
 * into a ModelBase. loadModel reads the OBJ line by line, collecting positions, texture
 * coordinates and normals into lists and grouping triangle indices into one mesh per usemtl block.
 * addFaceIndex removes duplicate position/texcoord/normal triples through a LinkedHashMap shared
 * by all meshes, and after parsing that map is flattened into one interleaved float array. An
 * mtllib line calls loadMaterials, which fills a MaterialLibrary from newmtl blocks.
 */
package com.midaza.gl.plugin.obj;

import android.content.Context;

import com.midaza.gl.render.model.IndexedModel;
import com.midaza.gl.model.MaterialLibrary;
import com.midaza.gl.model.ModelBase;
import com.midaza.gl.model.ModelMesh;
import com.midaza.gl.model.ModelMesh.Face;
import com.midaza.gl.model.ModelMesh.Vector3;
import com.midaza.gl.model.MaterialLibrary.Material;
import com.midaza.gl.render.model.ShortModel;
import com.midaza.gl.util.LogUtils;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.plugin.IModelLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ObjModelLoader implements IModelLoader {
    /**
     * Used only to open asset streams; paths of file-system type are opened directly and do not
     * need it.
     */
    private Context context;

    public ObjModelLoader(Context context) {
        this.context = context;
    }

    /**
     * Splits one face token into 1-based indices: "3/4/5" gives first=3, second=4, third=5. A
     * component that is absent stays 0, which loadModel later turns into -1, meaning "not
     * present".
     */
    private Face parseIndex(String indexStr) {
        Face index = new Face();
        index.second = 0;
        index.third = 0;
        index.first = 0;
        // The "//" case must be tested before "/", because "3//5" also contains "/" and splitting
        // it on "/" leaves an empty middle part that Integer.parseInt would reject.
        if (indexStr.contains("//")) {
            String[] parts = indexStr.trim().split("//");
            index.first = Integer.parseInt(parts[0]);
            index.third = Integer.parseInt(parts[1]);
        } else {
            if (indexStr.contains("/")) {
                String[] parts = indexStr.trim().split("/");
                // "3/4" has a position and a texcoord but no normal, so only two parts are
                // present.
                if (parts.length == 2) {
                    index.first = Integer.parseInt(parts[0]);
                    index.second = Integer.parseInt(parts[1]);
                } else {
                    index.first = Integer.parseInt(parts[0]);
                    index.second = Integer.parseInt(parts[1]);
                    index.third = Integer.parseInt(parts[2]);
                }
            } else {
                index.first = Integer.parseInt(indexStr);
            }
        }
        return index;
    }

    /**
     * Opens the MTL file in the same way as the model and returns null if it cannot be opened or
     * read. Each newmtl starts a Material that later property lines fill in.
     */
    private MaterialLibrary loadMaterials(FileType fileType, String folder, String file) {
        InputStream inputStream;
        String filePath = folder + file;
        if (fileType.equals(FileType.Assets)) {
            try {
                inputStream = context.getAssets().open(filePath);
            } catch (IOException e) {
                LogUtils.logError("Could not open file " + folder + file);
                return null;
            }
        } else {
            try {
                File f = new File(filePath);
                inputStream = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                LogUtils.logError("Could not open file " + folder + file);
                return null;
            }
        }
        MaterialLibrary library = null;
        try {
            library = new MaterialLibrary();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            Material mtl = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // The split is on runs of spaces only, so a tab-separated line would not be split
                // into fields.
                String[] strings = line.split("[ ]+");
                if (line.startsWith("newmtl")) {
                    mtl = new Material();
                    mtl.fileType = fileType;
                    library.putMaterial(strings[1], mtl);
                } else {
                    // Property lines that come before the first newmtl have no material to attach
                    // to and are skipped.
                    if (mtl == null) continue;
                    try {
                        if (line.startsWith("Ka"))
                            mtl.ambient = new float[]{Float.parseFloat(strings[1]), Float.parseFloat(strings[2]),
                                    Float.parseFloat(strings[3])};
                        if (line.startsWith("Kd"))
                            mtl.diffuse = new float[]{Float.parseFloat(strings[1]), Float.parseFloat(strings[2]),
                                    Float.parseFloat(strings[3])};
                        if (line.startsWith("Ks"))
                            mtl.specular = new float[]{Float.parseFloat(strings[1]), Float.parseFloat(strings[2]),
                                    Float.parseFloat(strings[3])};
                        if (line.startsWith("Ke"))
                            mtl.emissive = new float[]{Float.parseFloat(strings[1]), Float.parseFloat(strings[2]),
                                    Float.parseFloat(strings[3])};
                        if (line.startsWith("illum"))
                            mtl.illumination = Integer.parseInt(strings[1]);
                        // The texture name is prefixed with the same folder as the MTL file, so it
                        // resolves against the model's own base path.
                        if (line.startsWith("map_Kd"))
                            mtl.textureFile = folder + strings[1];
                    } catch (NumberFormatException e1) {
                        // A bad number drops only the line it is on; the material keeps whatever
                        // it already had.
                        e1.printStackTrace();
                    }
                }
            }
        } catch (IOException ex) {
            // A read error discards the whole library, so the model receives null materials.
            library = null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }

        return library;
    }

    /**
     * Each distinct position/texcoord/normal combination gets one output vertex. A new combination
     * takes the current map size as its index, so indices follow insertion order. That order is
     * what the LinkedHashMap later iterates when the vertex array is filled. Indices are drawn as
     * unsigned 16-bit values, so a combination past index 65535 throws instead of wrapping.
     */
    private void addFaceIndex(Face resolvedIndex, LinkedHashMap<String, Face> vertexMap, ArrayList<Integer> indices) {
        // Two face corners that give the same key share one output vertex, even when they come
        // from different faces or meshes.
        String key = resolvedIndex.toPathString();
        int index = -1;
        if (vertexMap.get(key) != null) {
            index = vertexMap.get(key).vertexIndex;
        }
        if (index == -1) {
            index = vertexMap.size();
            // Index 65535 is still accepted and 65536 throws; loadModel catches the exception and
            // returns null.
            if (index > 0xFFFF) {
                throw new IllegalArgumentException("the model has more than 65536 vertices. Could not resolve.");
            }
            resolvedIndex.vertexIndex = index;
            vertexMap.put(key, resolvedIndex);
        }
        indices.add(index);
    }

    @Override
    public ModelBase loadModel(FileType fileType, String folder, String file, boolean compact) {
        // An empty folder returns null before any stream is opened.
        if (StringUtils.isEmpty(folder)) {
            return null;
        }

        InputStream inputStream;
        String filePath = folder + file;
        if (fileType.equals(FileType.Assets)) {
            try {
                inputStream = context.getAssets().open(filePath);
            } catch (IOException e) {
                LogUtils.logError("Could not open file " + folder + file);
                return null;
            }
        } else {
            try {
                File f = new File(filePath);
                inputStream = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                LogUtils.logError("Could not open file " + folder + file);
                return null;
            }
        }
        ArrayList<Vector3> vertices = new ArrayList<>();   //顶点
        ArrayList<Vector3> texcoord = new ArrayList<>();   //贴图
        ArrayList<Vector3> normals = new ArrayList<>();    //法线
        ArrayList<Integer> indices = new ArrayList<>();    //顶点索引
        LinkedHashMap<String, Face> indexMap = new LinkedHashMap<>();   //合并索引
        ModelBase model;
        // The compact flag only selects which ModelBase subclass receives the data; the parsing is
        // the same for both.
        if (compact) {
            model = new IndexedModel();
        } else {
            model = new ShortModel();
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            ModelMesh mesh = null;
            while ((line = reader.readLine()) != null) {
                String[] strings = line.split("[ ]+");
                if (line.trim().startsWith("mtllib")) {
                    model.setMaterials(loadMaterials(fileType, folder, strings[1]));
                    continue;
                }
                if (line.trim().startsWith("usemtl")) {
                    // Flushes the triangles collected since the previous usemtl into the mesh that
                    // is finishing. Faces that appear before the first usemtl stay in indices and
                    // end up in the first mesh.
                    if (mesh != null) {
                        int size = indices.size();
                        short[] idx = new short[size];
                        for (int i = 0; i < size; i++) {
                            // The cast keeps the low 16 bits, so index 40000 is stored as -25536
                            // and drawn as the unsigned value 40000 again.
                            idx[i] = (short) (indices.get(i).intValue());
                        }
                        // The count set here is the number of indices, three per triangle, not the
                        // number of unique vertices.
                        mesh.setVertexCount(size);
                        mesh.setIndices(idx);
                        indices.clear();
                        model.addMesh(mesh);
                    }
                    mesh = new ModelMesh(model);
                    mesh.setName(strings[1]);
                    continue;
                }

                if (line.startsWith("v")) {
                    if (line.charAt(1) == 't') {
                        Vector3 uv = new Vector3();
                        uv.values[0] = Float.parseFloat(strings[1]);
                        // V is negated, so 0.25 is stored as -0.25; U is kept as read and the
                        // third value is not set.
                        uv.values[1] = -Float.parseFloat(strings[2]);
                        texcoord.add(uv);
                    } else if (line.charAt(1) == 'n') {
                        Vector3 vn = new Vector3();
                        vn.values[0] = Float.parseFloat(strings[1]);
                        vn.values[1] = Float.parseFloat(strings[2]);
                        vn.values[2] = Float.parseFloat(strings[3]);
                        normals.add(vn);
                    } else {
                        Vector3 v = new Vector3();
                        v.values[0] = Float.parseFloat(strings[1]);
                        v.values[1] = Float.parseFloat(strings[2]);
                        v.values[2] = Float.parseFloat(strings[3]);
                        // The bounds grow from positions only, so they cover every v line even if
                        // no face uses it.
                        model.extendBounds(v.values[0], v.values[1], v.values[2]);
                        vertices.add(v);
                    }
                } else if (line.startsWith("f")) {
                    // Faces with more than four vertices throw, and the catch below turns that
                    // into a null model.
                    if (strings.length > 5) {
                        throw new IllegalArgumentException("the model face vertex is Too much " +
                                (strings.length - 1) + ".Could not resolve. " + line);
                    }
                    // A face with fewer than three vertices matches neither branch and adds no
                    // indices.
                    if (strings.length == 4) {
                        for (int i = 1; i < 4; i++) {
                            Face index = parseIndex(strings[i].trim());
                            int vi = index.first;
                            int vti = index.second, vni = index.third;
                            Face resolvedIndex = new Face();

                            // A positive index is 1-based, so 1 becomes 0. A negative one counts
                            // back from the entries read so far: with 10 vertices, -1 becomes 9. A
                            // missing component (0) becomes -1.
                            resolvedIndex.first = vi < 0 ? vertices.size() + vi : vi - 1;
                            resolvedIndex.second = vti < 0 ? texcoord.size() + vti : vti - 1;
                            resolvedIndex.third = vni < 0 ? normals.size() + vni : vni - 1;
                            addFaceIndex(resolvedIndex, indexMap, indices);
                        }
                    }
                    if (strings.length == 5) {
                        Face index1 = parseIndex(strings[1].trim());
                        Face index2 = parseIndex(strings[2].trim());
                        Face index3 = parseIndex(strings[3].trim());
                        Face index4 = parseIndex(strings[4].trim());
                        int vi1 = index1.first, vti1 = index1.second, vni1 = index1.third;
                        int vi2 = index2.first, vti2 = index2.second, vni2 = index2.third;
                        int vi3 = index3.first, vti3 = index3.second, vni3 = index3.third;
                        int vi4 = index4.first, vti4 = index4.second, vni4 = index4.third;
                        Face resolvedIndex1 = new Face();
                        Face resolvedIndex2 = new Face();
                        Face resolvedIndex3 = new Face();
                        Face resolvedIndex4 = new Face();

                        resolvedIndex1.first = vi1 < 0 ? vertices.size() + vi1 : vi1 - 1;
                        resolvedIndex1.second = vti1 < 0 ? texcoord.size() + vti1 : vti1 - 1;
                        resolvedIndex1.third = vni1 < 0 ? normals.size() + vni1 : vni1 - 1;
                        resolvedIndex2.first = vi2 < 0 ? vertices.size() + vi2 : vi2 - 1;
                        resolvedIndex2.second = vti2 < 0 ? texcoord.size() + vti2 : vti2 - 1;
                        resolvedIndex2.third = vni2 < 0 ? normals.size() + vni2 : vni2 - 1;
                        resolvedIndex3.first = vi3 < 0 ? vertices.size() + vi3 : vi3 - 1;
                        resolvedIndex3.second = vti3 < 0 ? texcoord.size() + vti3 : vti3 - 1;
                        resolvedIndex3.third = vni3 < 0 ? normals.size() + vni3 : vni3 - 1;
                        resolvedIndex4.first = vi4 < 0 ? vertices.size() + vi4 : vi4 - 1;
                        resolvedIndex4.second = vti4 < 0 ? texcoord.size() + vti4 : vti4 - 1;
                        resolvedIndex4.third = vni4 < 0 ? normals.size() + vni4 : vni4 - 1;
                        // The quad v1 v2 v3 v4 becomes the triangles v1-v2-v3 and v1-v3-v4, which
                        // share the v1-v3 diagonal and keep the same winding.
                        addFaceIndex(resolvedIndex1, indexMap, indices);
                        addFaceIndex(resolvedIndex2, indexMap, indices);
                        addFaceIndex(resolvedIndex3, indexMap, indices);
                        addFaceIndex(resolvedIndex1, indexMap, indices);
                        addFaceIndex(resolvedIndex3, indexMap, indices);
                        addFaceIndex(resolvedIndex4, indexMap, indices);
                    }
                }
            }

            // The last mesh has no following usemtl to flush it, so it is closed here. With no
            // usemtl at all, mesh stays null and no mesh is added.
            if (mesh != null) {
                int size = indices.size();
                short[] idx = new short[size];
                for (int i = 0; i < size; i++) {
                    idx[i] = indices.get(i).shortValue();
                }
                mesh.setVertexCount(size);
                mesh.setIndices(idx);
                indices.clear();
                model.addMesh(mesh);
            }

            // Each unique vertex takes 8 floats: position xyz, texcoord uv, then normal xyz.
            int size = indexMap.size();
            float[] output = new float[size * 8];
            // Keys come back in insertion order, which matches each entry's vertexIndex, so the
            // vertex with index i is written at offset i*8.
            Object[] indexKeys = indexMap.keySet().toArray();
            //把数据放入Buffer中
            int dstOffset = 0;
            for (int i = 0; i < size; i++) {
                Face index = indexMap.get(indexKeys[i].toString());
                output[dstOffset++] = vertices.get(index.first).values[0];
                output[dstOffset++] = vertices.get(index.first).values[1];
                output[dstOffset++] = vertices.get(index.first).values[2];
                // A corner with no texcoord gets (0, 0); a missing normal below is likewise filled
                // with zeros, so the 8-float stride holds for every vertex.
                if (index.second > -1) {
                    output[dstOffset++] = texcoord.get(index.second).values[0];
                    output[dstOffset++] = texcoord.get(index.second).values[1];
                } else {
                    output[dstOffset++] = 0f;
                    output[dstOffset++] = 0f;
                }
                if (index.third > -1) {
                    output[dstOffset++] = normals.get(index.third).values[0];
                    output[dstOffset++] = normals.get(index.third).values[1];
                    output[dstOffset++] = normals.get(index.third).values[2];
                } else {
                    output[dstOffset++] = 0f;
                    output[dstOffset++] = 0f;
                    output[dstOffset++] = 0f;
                }
            }
            model.setVertices(output);
        } catch (Exception ex) {
            LogUtils.logError("model data error." + ex);
            return null;
        } finally {
            try {
                // Runs on every path once the stream is open, including the early return from the
                // catch.
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return model;
    }

}
