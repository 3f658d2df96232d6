package com.midaza.route.model;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

/**
 * An area on one floor whose named network nodes a point off the network is joined to.
 */
public class Location {

    private List<String> names;
    private String layer;
    private Geometry area;

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public Geometry getArea() {
        return area;
    }

    public void setArea(Geometry area) {
        this.area = area;
    }
}
