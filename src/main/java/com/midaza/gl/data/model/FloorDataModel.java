/*
 * Immutable record of one floor: its id, display name, whether it is the default floor, and its
 * altitude.
 */
package com.midaza.gl.data.model;

/**
 * One floor of a building as the floor list gives it.
 */
public class FloorDataModel {
    private final String floorId;
    private final String floorName;
    private final boolean defaultFloor;
    /**
     * Altitude is 0 when the floor list gives none, because DataParser passes that default.
     */
    private final double altitude;

    public FloorDataModel(String floorId, String floorName, boolean defaultFloor, double altitude) {
        this.floorId = floorId;
        this.floorName = floorName;
        this.defaultFloor = defaultFloor;
        this.altitude = altitude;
    }

    public String getFloorId() {
        return this.floorId;
    }

    public String getFloorName() {
        return this.floorName;
    }

    public boolean isDefaultFloor() {
        return this.defaultFloor;
    }

    public double getAltitude() {
        return this.altitude;
    }
}
