package com.midaza.gl.render.model;

import com.midaza.gl.model.ModelBase;
import com.midaza.gl.model.ModelMesh;

import java.util.ArrayList;
import java.util.List;

/**
 * Model with a plain list of meshes, one per usemtl block. Drawing it needs a material library.
 */
public class ShortModel extends ModelBase {

    private final List<ModelMesh> meshes = new ArrayList<>();

    public ShortModel() {
    }

    @Override
    public void addMesh(ModelMesh mesh) {
        meshes.add(mesh);
    }

    public List<ModelMesh> getMeshes() {
        return meshes;
    }
}
