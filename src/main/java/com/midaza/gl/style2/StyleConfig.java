/*
 * Plain mutable holder with a getter and setter for each part. Each field starts at its Java
 * default, so backgroundColor is 0 and the background image and every style reference are null
 * until set, and readers must handle null for any part that was never filled.
 */
package com.midaza.gl.style2;

/**
 * The parts of one style file: filled by StyleParser, read by StyleManager.
 */
public class StyleConfig {

    private int backgroundColor;
    private String backgroundImage;
    /**
     * The frame has only a fill style, while areas get a full polygon style and a separate label
     * style.
     */
    private FillStyle frameStyle;
    private PolygonStyle areaStyle;
    private TextStyle areaTextStyle;
    private IconStyle facilityStyle;
    private LineStyle navigationStyle;

    /**
     * Creates an empty config whose fields are then filled through setters.
     */
    public StyleConfig() {
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public FillStyle getFrameStyle() {
        return frameStyle;
    }

    public void setFrameStyle(FillStyle frameStyle) {
        this.frameStyle = frameStyle;
    }

    public PolygonStyle getAreaStyle() {
        return areaStyle;
    }

    public void setAreaStyle(PolygonStyle areaStyle) {
        this.areaStyle = areaStyle;
    }

    public TextStyle getAreaTextStyle() {
        return areaTextStyle;
    }

    public void setAreaTextStyle(TextStyle areaTextStyle) {
        this.areaTextStyle = areaTextStyle;
    }

    public IconStyle getFacilityStyle() {
        return facilityStyle;
    }

    public void setFacilityStyle(IconStyle facilityStyle) {
        this.facilityStyle = facilityStyle;
    }

    public LineStyle getNavigationStyle() {
        return navigationStyle;
    }

    public void setNavigationStyle(LineStyle navigationStyle) {
        this.navigationStyle = navigationStyle;
    }
}
