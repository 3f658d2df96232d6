/*
 * Route point with a floor id and x, y, z coordinates; its values are set only in the constructors
 * and read through getters, and toString prints all four fields.
 */
package com.midaza.gl.navigation.entity;

/**
 * A point of a route on one floor.
 */
public class NodeInfo {

    /**
     * Null when a constructor is given null, and toString then prints floorId='null'.
     */
    private String floorId;
    private double x;
    private double y;
    private double z;

    public NodeInfo(String floorId, double x, double y) {
        // The two-dimensional form puts the point at z = 0.
        this(floorId, x, y, 0);
    }

    public NodeInfo(String floorId, double x, double y, double z) {
        this.floorId = floorId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * A copy; a null source gives no floor at 0, 0, 0.
     */
    public NodeInfo(NodeInfo nodeInfo) {
        if (nodeInfo == null) {
            return;
        }
        floorId = nodeInfo.floorId;
        x = nodeInfo.x;
        y = nodeInfo.y;
        z = nodeInfo.z;
    }

    public String getFloorId() {
        return floorId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "NodeInfo{" +
                "floorId='" + floorId + '\'' +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                '}';
    }
}
