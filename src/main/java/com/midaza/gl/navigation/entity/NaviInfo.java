package com.midaza.gl.navigation.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One navigation update: the position given, its point on the nearest route part, the lengths
 * left, the next action with its tip, and the route nodes passed and still ahead.
 */
public class NaviInfo {

    private String floorId = "";
    private double originalX;
    private double originalY;
    private double distance;
    private double onLineX;
    private double onLineY;
    private double remainLength;
    private double totalRemainLength;
    private PartInfo adsorbPart;
    private ActionState nextAction = ActionState.UNDEFINED;
    private String naviTip = "";
    private final List<NodeInfo> passedNodes = new ArrayList<>();
    private final List<NodeInfo> unPassedNodes = new ArrayList<>();

    public String getFloorId() {
        return floorId;
    }

    public void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    public double getOriginalX() {
        return originalX;
    }

    public void setOriginalX(double originalX) {
        this.originalX = originalX;
    }

    public double getOriginalY() {
        return originalY;
    }

    public void setOriginalY(double originalY) {
        this.originalY = originalY;
    }

    /**
     * Distance from the position given to the route part it was matched to.
     */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getOnLineX() {
        return onLineX;
    }

    public void setOnLineX(double onLineX) {
        this.onLineX = onLineX;
    }

    public double getOnLineY() {
        return onLineY;
    }

    public void setOnLineY(double onLineY) {
        this.onLineY = onLineY;
    }

    /**
     * Length left on the matched part.
     */
    public double getRemainLength() {
        return remainLength;
    }

    public void setRemainLength(double remainLength) {
        this.remainLength = remainLength;
    }

    /**
     * Length left to the end of the route.
     */
    public double getTotalRemainLength() {
        return totalRemainLength;
    }

    public void setTotalRemainLength(double totalRemainLength) {
        this.totalRemainLength = totalRemainLength;
    }

    public PartInfo getAdsorbPart() {
        return adsorbPart;
    }

    public void setAdsorbPart(PartInfo adsorbPart) {
        this.adsorbPart = adsorbPart;
    }

    public ActionState getNextAction() {
        return nextAction;
    }

    public void setNextAction(ActionState nextAction) {
        this.nextAction = nextAction;
    }

    public String getNaviTip() {
        return naviTip;
    }

    public void setNaviTip(String naviTip) {
        this.naviTip = naviTip;
    }

    public List<NodeInfo> getPassedNodes() {
        return passedNodes;
    }

    public void addPassedNode(NodeInfo node) {
        passedNodes.add(node);
    }

    public List<NodeInfo> getUnPassedNodes() {
        return unPassedNodes;
    }

    public void addUnPassedNode(NodeInfo node) {
        unPassedNodes.add(node);
    }
}
