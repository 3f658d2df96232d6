/*
 * Turns a route's ordered parts into evenly spaced mock positions for simulated navigation, and
 * builds navigation managers. The interpolation walks each part from its start node toward its end
 * node in fixed steps. Any step that would land within one step of the end node is replaced by the
 * end node, so every part finishes exactly on it. Start nodes are emitted only when the floor
 * changes, so consecutive parts on one floor join without repeats. The create methods all end in a
 * NavigateManagerImpl built with the chosen route engine type.
 */
package com.midaza.gl.navigation;

import android.content.Context;

import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;

import java.util.ArrayList;
import java.util.List;

public class NavigateFactory {

    /**
     * Straight-line distance in the x-y plane; z is ignored.
     */
    private static double distanceBetween(NodeInfo from, NodeInfo to) {
        return Math.sqrt((to.getX() - from.getX()) * (to.getX() - from.getX())
                + (to.getY() - from.getY()) * (to.getY() - from.getY()));
    }

    /**
     * Uses the same step for every part; the final-part length is unused because notUniformPart is
     * false.
     */
    static List<NodeInfo> makeMockPoints(double maxLength, List<PartInfo> allPartInfo) {
        return interpolateMockPoints(maxLength, allPartInfo, false, 0);
    }

    /**
     * When notUniformPart is true, only the last list entry is stepped by finalPartMaxLength
     * instead of maxLength. Example: a horizontal part from x=0 to x=10 with step 3 gives
     * mockCount 4 and emits 3, 6, then the end node at 10, because 9 lies less than 3 from it.
     */
    static List<NodeInfo> interpolateMockPoints(double maxLength, List<PartInfo> allPartInfo, boolean notUniformPart, double finalPartMaxLength) {

        // Non-positive step lengths become 1, which keeps the division below finite and the loop
        // count bounded; a step of 0 therefore walks in 1-unit steps.
        if (maxLength <= 0) {
            maxLength = 1;
        }
        if (finalPartMaxLength <= 0) {
            finalPartMaxLength = 1;
        }
        List<NodeInfo> mockPointArray = new ArrayList<>();
        NodeInfo newNode;
        int mockCount;
        String lastFloorID = "";

        for (int i = 0; i < allPartInfo.size(); i++) {
            //必须判断
            PartInfo partInfo = allPartInfo.get(i);
            // Null parts, or parts missing either node, are skipped and do not update the
            // remembered floor.
            if (partInfo == null || partInfo.getStartNode() == null || partInfo.getEndNode() == null) {
                continue;
            }
            double pathMaxLength;
            if (notUniformPart && i == allPartInfo.size() - 1) {
                pathMaxLength = finalPartMaxLength;
            } else {
                pathMaxLength = maxLength;
            }
            // Upper bound on steps; the loop may stop earlier on reaching the end node. A zero
            // length gives 0.
            mockCount = (int) Math.ceil(partInfo.getLength() / pathMaxLength);
            // The start node is emitted only when this part's floor differs from the last kept
            // part's floor; otherwise the previous part's end node stands in for it.
            if (!partInfo.getFloorId().equals(lastFloorID)) {
                mockPointArray.add(partInfo.getStartNode());
            }
            // With no steps, the end node alone is appended.
            if (mockCount == 0) {
                mockPointArray.add(partInfo.getEndNode());
                lastFloorID = partInfo.getFloorId();
                continue;
            } else if (partInfo.getStartNode().getX() == partInfo.getEndNode().getX()) {
                //两个Y坐标的差值
                double differenceOfY = partInfo.getEndNode().getY() - partInfo.getStartNode().getY();
                // Vertical part: the step is given a sign so the walk moves toward the end node's
                // y.
                if (differenceOfY < 0) {
                    pathMaxLength = -pathMaxLength;
                }
                for (int n = 0; n < mockCount; n++) {
                    double mockY = partInfo.getStartNode().getY() + (n + 1) * pathMaxLength;
                    // Compares against the unsigned step, since pathMaxLength may now be negative.
                    if (Math.abs(partInfo.getEndNode().getY() - mockY) < Math.abs(pathMaxLength)) {
                        mockPointArray.add(partInfo.getEndNode());
                        break;
                    }
                    newNode = new NodeInfo(partInfo.getStartNode().getFloorId(), partInfo.getStartNode().getX(), mockY, partInfo.getStartNode().getZ());
                    mockPointArray.add(newNode);
                }

            } else if (partInfo.getStartNode().getY() == partInfo.getEndNode().getY()) {
                //两个x坐标的差值
                double differenceOfX = partInfo.getEndNode().getX() - partInfo.getStartNode().getX();
                // Horizontal part: the same signed walk, along x.
                if (differenceOfX < 0) {
                    pathMaxLength = -pathMaxLength;
                }
                for (int n = 0; n < mockCount; n++) {
                    double mockX = partInfo.getStartNode().getX() + (n + 1) * pathMaxLength;
                    if (Math.abs(partInfo.getEndNode().getX() - mockX) < Math.abs(pathMaxLength)) {
                        mockPointArray.add(partInfo.getEndNode());
                        break;
                    }
                    newNode = new NodeInfo(partInfo.getStartNode().getFloorId(), mockX, partInfo.getStartNode().getY(), partInfo.getStartNode().getZ());
                    mockPointArray.add(newNode);
                }


            } else {
                //两个坐标点的距离
                double length;
                for (int n = 0; n < mockCount; n++) {
                    length = pathMaxLength * (n + 1);
                    // The angle is read in degrees from the +y axis: 0 moves along +y, and 90
                    // moves along +x.
                    double mockX = partInfo.getStartNode().getX() + length * Math.sin(Math.toRadians(partInfo.getAngle()));
                    double mockY = partInfo.getStartNode().getY() + length * Math.cos(Math.toRadians(partInfo.getAngle()));
                    NodeInfo realMockPoint = new NodeInfo(partInfo.getStartNode().getFloorId(), mockX, mockY, partInfo.getStartNode().getZ());
                    // Within one step of the end node, the end node replaces the interpolated
                    // point and the part is finished.
                    if (NavigateFactory.distanceBetween(partInfo.getEndNode(), realMockPoint) < pathMaxLength) {
                        mockPointArray.add(partInfo.getEndNode());
                        break;
                    }
                    mockPointArray.add(realMockPoint);
                }
            }
            lastFloorID = partInfo.getFloorId();
        }
        return mockPointArray;
    }

    public static INavigateManager createLocalNavigateManager(Context context, String appKey, String bdId) {
        // Local engine, which also receives the building id.
        return createNavigateManager(context, appKey, bdId, INavigateManager.Type.Local);
    }

    public static INavigateManager createNavigateManager(Context context, String appKey) {
        // Online engine with no building id.
        return createNavigateManager(context, appKey, null, INavigateManager.Type.OnLine);
    }

    public static INavigateManager createNavigateManager(Context context, String appKey, String bdId, INavigateManager.Type type) {
        return new NavigateManagerImpl(context, appKey, bdId, type);
    }
}
