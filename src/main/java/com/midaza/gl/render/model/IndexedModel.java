package com.midaza.gl.render.model;

import com.midaza.gl.model.ModelBase;
import com.midaza.gl.model.ModelMesh;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Model whose meshes are grouped by material name, in the order the groups first appear. Made by
 * ObjModelLoader for compact loading.
 */
public class IndexedModel extends ModelBase {

    private final LinkedHashMap<String, ArrayList<ModelMesh>> meshGroups = new LinkedHashMap<>();

    public IndexedModel() {
    }

    @Override
    public void addMesh(ModelMesh mesh) {
        ArrayList<ModelMesh> group = meshGroups.get(mesh.getName());
        if (group == null) {
            group = new ArrayList<>();
            meshGroups.put(mesh.getName(), group);
        }
        group.add(mesh);
    }

    public Map<String, ArrayList<ModelMesh>> getMeshGroups() {
        return meshGroups;
    }
}
