/*
 * Renders one 3D model on the map. The constructor centres the model with bounding-box offsets and
 * builds its placement matrix. It also uploads one shared vertex buffer, one index buffer per mesh
 * group or mesh, and one texture per distinct texture file. draw binds the interleaved vertex
 * layout once, then draws each index buffer with its material, skipping material setup when
 * consecutive buffers share one. If the buffers are missing at draw time, they are rebuilt once
 * and that frame draws nothing.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;
import android.util.SparseArray;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.render.BufferedObject;
import com.midaza.gl.layer.ModelLayer;
import com.midaza.gl.render.model.IndexedModel;
import com.midaza.gl.model.MaterialLibrary;
import com.midaza.gl.model.ModelBase;
import com.midaza.gl.model.ModelMesh;
import com.midaza.gl.render.model.ShortModel;
import com.midaza.gl.shader.LightingShader;
import com.midaza.gl.util.BitmapUtils;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.util.TextureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OpenGL renderer for a model
 */
public class ModelRenderer extends BufferedObject {


    /**
     * Reference to the model layer
     */
    private ModelLayer modelLayer;
    /**
     * Reference to the model being rendered
     */
    private ModelBase model;
    /**
     * OpenGL Vertex Buffer Object handle for the vertex data
     */
    private int vertexBuffer;
    /**
     * OpenGL index buffer handles, one per mesh
     */
    private int[] indexBuffers;
    /**
     * Parallel to indexBuffers: the number of short indices to draw from each buffer.
     */
    private int[] indexCounts;
    /**
     * Material of each index buffer
     */
    private SparseArray<MaterialLibrary.Material> materials = new SparseArray<>();
    /**
     * Maps each texture file name to its GL texture, so materials that use the same file share one
     * texture.
     */
    private HashMap<String, Integer> textureIds = new HashMap<>();
    /**
     * The material last applied during the current draw; it is reset to null when draw ends.
     */
    private MaterialLibrary.Material currentMaterial = null;
    private Matrix4 modelMatrix = new Matrix4();
    /**
     * The first translation applied in the model matrix, set once in the constructor from the
     * bounding box.
     */
    private float offsetX, offsetY, offsetZ;
    /**
     * Private and only ever switched from true to false, so draw rebuilds the buffers at most once
     * per renderer.
     */
    private AtomicBoolean needsRebuild = new AtomicBoolean(true);
    public final int index;
    private ModelRenderOption renderOption;

    /**
     * Creates the renderer and uploads the model buffers.
     *
     * @param index        index of this model
     * @param modelLayer   the model layer
     * @param renderOption placement of the model
     * @param model        reference to the model to render
     */
    public ModelRenderer(int index, ModelLayer modelLayer, ModelRenderOption renderOption, ModelBase model) {
        this.index = index;
        this.modelLayer = modelLayer;
        this.renderOption = renderOption;
        this.model = model;

        // The offsets move the box's horizontal centre and its bottom to the origin: left 2 and
        // right 6 give offsetX = -(2 + 2) = -4, and offsetY = -bottom puts the lowest point at y =
        // 0.
        ModelBase.BoundBox boundBox = model.getBounds();
        offsetX = -(((boundBox.right - boundBox.left) / 2) + boundBox.left);
        offsetY = -boundBox.bottom;
        offsetZ = -(((boundBox.far - boundBox.near) / 2) + boundBox.near);
        // The offsets must be set first, because updateTransform bakes them into the matrix.
        updateTransform(renderOption);

        // Create the arrays buffer
        if (model instanceof IndexedModel) {
            // Buffers and textures are created right in the constructor, so the renderer must be
            // built where the GL context is current.
            uploadIndexedModel((IndexedModel) model);
        } else {
            // Any model that is not an IndexedModel is cast to ShortModel, so any other ModelBase
            // type throws ClassCastException here.
            uploadShortModel((ShortModel) model);
        }
        loadTextures(model);
    }

    /**
     * Makes one index buffer per mesh group by concatenating the indices of all meshes in the
     * group, and the group key names its material. Example: meshes with 30 and 12 indices become
     * one buffer of 42 indices, or 84 bytes.
     */
    private void uploadIndexedModel(IndexedModel model) {
        float[] vertices = model.getVertices();
        FloatBuffer vboData = toFloatBuffer(vertices);
        vertexBuffer = createBuffer();
        bindArrayBuffer(vertexBuffer);
        bufferData(vertices.length * 4, vboData);
        bindArrayBuffer(0);
        vboData.clear();

        // same process with the index data
        indexBuffers = new int[model.getMeshGroups().size()];
        indexCounts = new int[indexBuffers.length];
        // The position in the map's entry order; materials and indexCounts use the same position,
        // so draw can pair them with indexBuffers.
        int index = 0;
        for (Map.Entry<String, ArrayList<ModelMesh>> entry : model.getMeshGroups().entrySet()) {
            ArrayList<ModelMesh> list = entry.getValue();
            int indexCount = 0;
            for (ModelMesh mesh : list)
                indexCount += mesh.getIndices().length;
            // The buffer size is the index count times 2 bytes.
            int size = indexCount * 2; // 2 bytes per short
            ShortBuffer iboData = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).asShortBuffer();
            iboData.position(0);
            for (ModelMesh mesh : list)
                iboData.put(mesh.getIndices());
            iboData.position(0);
            indexBuffers[index] = createBuffer();
            indexCounts[index] = indexCount;
            // Without a material library, materials stays empty and draw falls back to plain
            // white.
            if (model.getMaterials() != null)
                materials.append(index, model.getMaterials().getMaterial(entry.getKey()));
            bindElementBuffer(indexBuffers[index]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, size, iboData, GLES20.GL_STATIC_DRAW);
            bindElementBuffer(0);
            iboData.clear();
            index++;
        }
    }

    /**
     * Makes one index buffer per mesh and looks up each material by the mesh's name.
     */
    private void uploadShortModel(ShortModel model) {
        // first of all, we must create a VBO for the shared vertex data
        float[] vertices = model.getVertices();
        FloatBuffer vboData = toFloatBuffer(vertices);
        vertexBuffer = createBuffer();
        bindArrayBuffer(vertexBuffer);
        bufferData(vertices.length * 4, vboData);
        bindArrayBuffer(0);
        vboData.clear();

        // same process with the index data
        indexBuffers = new int[model.getMeshes().size()];
        indexCounts = new int[indexBuffers.length];
        for (int i = 0; i < indexBuffers.length; i++) {
            ModelMesh mesh = model.getMeshes().get(i);
            materials.put(i, model.getMaterials().getMaterial(mesh.getName()));
            short[] indices = mesh.getIndices();
            indexCounts[i] = indices.length;

            ShortBuffer iboData = toShortBuffer(indices);
            indexBuffers[i] = createBuffer();
            bindElementBuffer(indexBuffers[i]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, iboData, GLES20.GL_STATIC_DRAW);
            bindElementBuffer(0);
        }
    }

    /**
     * Creates one texture for each distinct non-empty texture file in the library. Files already
     * in textureIds are skipped, and release clears that map, so a rebuild loads the textures
     * again.
     */
    private void loadTextures(ModelBase model) {
        MaterialLibrary materialLibrary = model.getMaterials();
        if (materialLibrary == null)
            return;
        for (Map.Entry<String, MaterialLibrary.Material> pair : materialLibrary.getMaterials().entrySet()) {
            MaterialLibrary.Material material = pair.getValue();
            if (!StringUtils.isEmpty(material.textureFile) && !textureIds.containsKey(material.textureFile)) {
                int textureId = TextureUtils.createTexture(
                        BitmapUtils.loadAssetBitmap(modelLayer.getMap().getContext(), material.textureFile), true);
                textureIds.put(material.textureFile, textureId);
            }
        }
    }


    /**
     * Position, rotation and scale all come from option. Applied to vertices, the order is
     * offset, then scale, then rotations, then translation.
     */
    public void updateTransform(ModelRenderOption option) {
        // The matrix is rebuilt from identity on every call. The centre's z is divided by the map
        // scale so it matches the x and y from toNormalized.
        GLMapContext map = modelLayer.getMap();
        Coordinate normalized = map.toNormalized(option.getCenter());
        float z = (float) (option.getCenter().z / map.getMapScale());
        // apply scale & rotation to the model matrix
        modelMatrix.setIdentity()
                .translate((float) normalized.x, (float) normalized.y, z)
                .rotate(option.getRotateX(), 1, 0, 0)
                .rotate(option.getRotateY(), 0, 1, 0)
                .rotate(option.getRotateZ(), 0, 0, 1)
                .scale(option.getScaleFactor(), option.getScaleFactor(), option.getScaleFactor())
                .translate(offsetX, offsetY, offsetZ);
    }

    @Override
    public void draw(GLMapContext map) {
        // A missing vertex or index buffer triggers the single rebuild: release frees what is
        // left, then buffers and textures are uploaded again. This frame draws nothing, and later
        // frames draw normally.
        if (vertexBuffer == 0 || indexBuffers == null || indexBuffers.length == 0) {
            if (model != null && needsRebuild.compareAndSet(true, false)) {
                release();
                if (model instanceof IndexedModel) {
                    uploadIndexedModel((IndexedModel) model);
                } else {
                    uploadShortModel((ShortModel) model);
                }
                loadTextures(model);
            }
            return;
        }

        // Set the model matrix on the model shader
        LightingShader program = modelLayer.modelProgram;
        program.setMatrix(modelMatrix);

        // Load the vertex arrays buffer for the model
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.positionAttribute);
        // Interleaved layout of 8 floats (32 bytes) per vertex: position is 3 floats at byte 0,
        // texture coordinates 2 floats at byte 12, and the normal 3 floats at byte 20.
        GLES20.glVertexAttribPointer(program.positionAttribute, 3, GLES20.GL_FLOAT, false, 32, 0);
        GLES20.glEnableVertexAttribArray(program.texCoordLocation);
        GLES20.glVertexAttribPointer(program.texCoordLocation, 2, GLES20.GL_FLOAT, false, 32, 12);
        GLES20.glEnableVertexAttribArray(program.normalAttribute);
        GLES20.glVertexAttribPointer(program.normalAttribute, 3, GLES20.GL_FLOAT, false, 32, 20);
        // The attribute pointers already hold the vertex buffer, so unbinding it here does not
        // affect the draws below.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        for (int i = 0; i < indexBuffers.length; i++) {
            int meshBuffer = indexBuffers[i];
            MaterialLibrary.Material material = materials.get(i);
            // Material state is set on the shader only when it differs from the previous buffer's,
            // so consecutive buffers with the same material reuse it.
            if (currentMaterial == null || !currentMaterial.equals(material)) {
                // if this mesh need a texture
                if (material != null && !StringUtils.isEmpty(material.textureFile)) {
                    // loadTextures has put an entry here for every non-empty texture file in the
                    // library.
                    int textureId = textureIds.get(material.textureFile);
                    program.setUseTexture(true);
                    program.bindTexture(textureId);
                } else {
                    program.setUseTexture(false);
                }
                if (material != null) {
                    program.setColor(material.diffuse);
                    program.setPosition(material.ambient);
                    program.setSpecularLightColor(material.specular);
                } else {
                    // Without a material, the mesh is drawn untextured in white, and the ambient
                    // and specular values of the last material stay set.
                    program.setColor(new float[]{1.0f, 1.0f, 1.0f});
                }
                currentMaterial = material;
            }
            // render the buffer
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, meshBuffer);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCounts[i], GLES20.GL_UNSIGNED_SHORT, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }

        // Reset so the first buffer of the next draw always applies its material, whatever was set
        // on the layer's program since.
        currentMaterial = null;
    }

    /**
     * Release the buffers and textures
     */
    @Override
    public void release() {
        super.release();
        // indexBuffers is iterated directly, so it must already exist. Textures are deleted and
        // the map cleared so that loadTextures creates them again on a rebuild.
        for (int indexBuffer : indexBuffers) {
            deleteBuffer(indexBuffer);
        }
        for (Integer textureId : textureIds.values())
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        deleteBuffer(vertexBuffer);
        textureIds.clear();
    }
}
