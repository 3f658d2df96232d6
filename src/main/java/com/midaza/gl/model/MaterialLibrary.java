/*
 * Maps material names to Material records, each holding colour triples, alpha, texture file names,
 * an illumination value and the loader file type. getMaterial returns null for an unknown name.
 * putMaterial replaces any entry with the same name, and getMaterials hands out the map field
 * itself rather than a copy. Material compares and hashes by value over all its fields, so two
 * separately loaded but identical materials are equal.
 */
package com.midaza.gl.model;

import com.midaza.gl.plugin.IModelLoader;

import java.util.Arrays;
import java.util.HashMap;

public class MaterialLibrary {

    public static class Material{
        public IModelLoader.FileType fileType;
        /**
         * Each colour array starts as three zeros; equals compares the arrays element by element,
         * so an array of a different length makes two materials unequal.
         */
        public float[] ambient = new float[3];
        public float[] diffuse = new float[3];
        public float[] specular= new float[3];
        public float[] emissive= new float[3];
        public float alpha;
        public String textureFile;
        public String bumpFile;
        public String specularFile;
        public int illumination;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Material)) return false;

            Material material = (Material) o;

            // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike
            // ==.
            if (Float.compare(material.alpha, alpha) != 0) return false;
            if (illumination != material.illumination) return false;
            if (fileType != material.fileType) return false;
            if (!Arrays.equals(ambient, material.ambient)) return false;
            if (!Arrays.equals(diffuse, material.diffuse)) return false;
            if (!Arrays.equals(specular, material.specular)) return false;
            if (!Arrays.equals(emissive, material.emissive)) return false;
            // Each file name is compared null-safely: two nulls match, while null against a name
            // does not.
            if (textureFile != null ? !textureFile.equals(material.textureFile) : material.textureFile != null)
                return false;
            if (bumpFile != null ? !bumpFile.equals(material.bumpFile) : material.bumpFile != null)
                return false;
            return specularFile != null ? specularFile.equals(material.specularFile) : material.specularFile == null;

        }

        @Override
        public int hashCode() {
            int result = fileType != null ? fileType.hashCode() : 0;
            result = 31 * result + Arrays.hashCode(ambient);
            result = 31 * result + Arrays.hashCode(diffuse);
            result = 31 * result + Arrays.hashCode(specular);
            result = 31 * result + Arrays.hashCode(emissive);
            // Because -0.0f == +0.0f in Java, both zeros contribute 0 here; equals still tells
            // them apart, which is allowed, since unequal objects may share a hash.
            result = 31 * result + (alpha != +0.0f ? Float.floatToIntBits(alpha) : 0);
            result = 31 * result + (textureFile != null ? textureFile.hashCode() : 0);
            result = 31 * result + (bumpFile != null ? bumpFile.hashCode() : 0);
            result = 31 * result + (specularFile != null ? specularFile.hashCode() : 0);
            result = 31 * result + illumination;
            return result;
        }
    }

    private HashMap<String, Material> materials;

    public MaterialLibrary(){
        materials = new HashMap<>();
    }

    public Material getMaterial(String name){
        return materials.get(name);
    }

    public HashMap<String, Material> getMaterials() {
        return materials;
    }

    public void putMaterial(String name, Material material){
        materials.put(name, material);
    }
}
