/*
 * Mutable holder of light and material values; each setter keeps the vector it is given by
 * reference, and each getter returns the stored vector, so changing a vector after setting it also
 * changes what later readers see. Every field starts as a default-constructed vector, so a getter
 * returns null only after a caller has set null.
 */
package com.midaza.gl.render.light;

import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.matrix.vector.Vector4;

/**
 * 光照参数：光源方向、光源颜色与材质颜色
 */
public class LightingParams {

    /**
     * One vector serves as both the light position and the diffuse light direction; the two
     * getters below read it in these two ways.
     */
    private Vector3 lightDirection = new Vector3();
    private Vector4 lightAmbient = new Vector4();
    private Vector4 lightDiffuse = new Vector4();
    private Vector4 lightSpecular = new Vector4();
    private Vector4 materialAmbient = new Vector4();
    private Vector4 materialDiffuse = new Vector4();
    private Vector4 materialSpecular = new Vector4();

    public LightingParams() {
    }

    public void setLightDirection(Vector3 lightDirection) {
        this.lightDirection = lightDirection;
    }

    public void setLightAmbient(Vector4 lightAmbient) {
        this.lightAmbient = lightAmbient;
    }

    public void setLightDiffuse(Vector4 lightDiffuse) {
        this.lightDiffuse = lightDiffuse;
    }

    public void setLightSpecular(Vector4 lightSpecular) {
        this.lightSpecular = lightSpecular;
    }

    public void setMaterialAmbient(Vector4 materialAmbient) {
        this.materialAmbient = materialAmbient;
    }

    public void setMaterialDiffuse(Vector4 materialDiffuse) {
        this.materialDiffuse = materialDiffuse;
    }

    public void setMaterialSpecular(Vector4 materialSpecular) {
        this.materialSpecular = materialSpecular;
    }

    /**
     * The last light direction set, read as u_lightPos.
     */
    public Vector3 getLightPosition() {
        return lightDirection;
    }

    /**
     * The light direction as a vector with w = 0.
     */
    public Vector4 getDiffuseLightPosition() {
        // With w = 0 the vector is a direction, so a 4x4 transform rotates it but does not move
        // it; a new vector is built on each call, so changing it does not touch the stored one.
        return new Vector4(lightDirection.getX(), lightDirection.getY(), lightDirection.getZ(), 0);
    }

    public Vector4 getAmbientLightColor() {
        return lightAmbient;
    }

    public Vector4 getDiffuseLightColor() {
        return lightDiffuse;
    }

    public Vector4 getSpecularLightColor() {
        return lightSpecular;
    }

    public Vector4 getAmbientMaterial() {
        return materialAmbient;
    }

    public Vector4 getDiffuseMaterial() {
        return materialDiffuse;
    }

    public Vector4 getSpecularMaterial() {
        return materialSpecular;
    }
}
