/*
 * Models one straight leg of a navigation route on a floor, between a start and an end NodeInfo,
 * and answers geometric questions about it. Angle, length and the line equation Ax+By+C=0 are
 * derived lazily from the two nodes and cached, with -1 or null marking a value still to compute;
 * setStartNode and setEndNode clear all three caches so the next getter recomputes. Point queries
 * measure distance to the finite segment or to its infinite line and snap a point onto the leg,
 * and they need both nodes set first. Distance, floor, category ids and the next action are plain
 * values set by callers.
 */
package com.midaza.gl.navigation.entity;

public class PartInfo {

    private int mIndex;

    private String mFloorId; //属于楼层

    private float mAngle;   //顺时针增加 0-360

    private double mLength;

    private double mDistance;

    private int mFloorHeight; //楼层高度

    private NodeInfo mStartNode;

    private NodeInfo mEndNode;

    private long mStartCategoryId; //起点的分类ID

    private long mEndCategoryId; //终点的分类ID

    private ActionState mNextAction; //下一段的动作

    private EquationParam mEquationParam; //线段所在直线的一般式方程 Ax+By+C=0; 此方程的形成的直线恒过两端点，需要区分是有限直线还是直线，自行判断端点

    public PartInfo() {
        init();
    }

    /**
     * Copies every field; the nodes go through NodeInfo's copy constructor, while the cached
     * EquationParam is the same object as the source's, which the setters never edit in place but
     * only drop.
     */
    public PartInfo(PartInfo partInfo) {
        if (partInfo == null) {
            return;
        }
        mIndex = partInfo.mIndex;
        mFloorId = partInfo.mFloorId;
        mAngle = partInfo.mAngle;
        mLength = partInfo.mLength;
        mDistance = partInfo.mDistance;
        mFloorHeight = partInfo.mFloorHeight;
        mStartNode = new NodeInfo(partInfo.mStartNode);
        mEndNode = new NodeInfo(partInfo.mEndNode);
        mStartCategoryId = partInfo.mStartCategoryId;
        mEndCategoryId = partInfo.mEndCategoryId;
        mNextAction = partInfo.mNextAction;
        mEquationParam = partInfo.mEquationParam;
    }

    /**
     * Euclidean distance between two points; used for the cached length and to pick the nearer
     * endpoint in getAdsorbPoint.
     */
    private double calculateLength(double x1, double y1, double x2, double y2) {
        double x = x2 - x1;
        double y = y2 - y1;
        return Math.sqrt(x * x + y * y);
    }

    //计算出参数
    private EquationParam getEquationParam() {
        // Computed once and cached until setStartNode/setEndNode drop it. With a node missing, all
        // coefficients stay 0.
        if (mEquationParam == null) {
            mEquationParam = new EquationParam();
            if (mStartNode != null && mEndNode != null) {
                // Line through both endpoints: start (0,0) and end (4,0) give A=0, B=-4, C=0, i.e.
                // -4y=0, the x-axis; A and B are both 0 only when the endpoints coincide or a node
                // is missing.
                mEquationParam.lineA = mEndNode.getY() - mStartNode.getY();
                mEquationParam.lineB = mStartNode.getX() - mEndNode.getX();
                mEquationParam.lineC = mEndNode.getX() * mStartNode.getY() - mStartNode.getX() * mEndNode.getY();
            }
        }

        return mEquationParam;
    }

    /**
     * The -1 for angle and length marks them as not yet computed, so getAngle and getLength derive
     * them on first use; category ids also start at -1.
     */
    private void init() {
        mIndex = 0;
        mStartNode = null;
        mEndNode = null;
        mStartCategoryId = -1;
        mEndCategoryId = -1;
        mFloorId = "";
        mAngle = -1;
        mLength = -1;
        mDistance = 0;
        mFloorHeight = 0;
        mNextAction = ActionState.UNDEFINED;
    }

    /**
     * 点p到线段pp1的距离 (有限直线)
     */
    public double calcDistanceFromSegment(double x, double y) {
        //线段端点
        double line1_x = mStartNode.getX();
        // Both nodes must be set, as they are dereferenced here without a check.
        double line1_y = mStartNode.getY();
        double line2_x = mEndNode.getX();
        double line2_y = mEndNode.getY();
        //计算向量的向量点积
        double pV1V2V = (line2_x - line1_x) * (x - line1_x) + (line2_y - line1_y) * (y - line1_y);

        // A dot product of zero or less means the point projects at or before the start, so the
        // start is nearest; a zero-length segment always makes it 0, so the division below never
        // sees L2 = 0.
        if (pV1V2V <= 0.0) {    //点到P1的距离
            return Math.sqrt((x - line1_x) * (x - line1_x) + (y - line1_y) * (y - line1_y));
        }

        double L2 = (line2_x - line1_x) * (line2_x - line1_x) + (line2_y - line1_y) * (line2_y - line1_y);
        // A dot product at or above the squared length means the projection passes the end node.
        if (pV1V2V >= L2) {     //点到P2的距离
            return Math.sqrt((x - line2_x) * (x - line2_x) + (y - line2_y) * (y - line2_y));
        }

        // r in (0,1) is the projection's fraction along the segment: start (0,0), end (4,0) and
        // point (2,3) give dot 8, L2 16, r 0.5, foot (2,0), distance 3.
        double r = pV1V2V / L2;
        double px = line1_x + r * (line2_x - line1_x);
        double py = line1_y + r * (line2_y - line1_y);
        return Math.sqrt((x - px) * (x - px) + (py - y) * (py - y));
    }

    //点到直线的距离
    public double calcDistanceFromStraightLine(double x, double y) {
        // Uses |Ax+By+C|/sqrt(A²+B²); returns -1 when the line is undefined because the endpoints
        // coincide or a node is missing.
        EquationParam equationParam = getEquationParam();
        if (equationParam.lineA == 0 && equationParam.lineB == 0) {
            return -1;
        }
        return Math.abs(equationParam.lineA * x + equationParam.lineB * y + equationParam.lineC) /
                Math.sqrt(equationParam.lineA * equationParam.lineA + equationParam.lineB * equationParam.lineB);
    }

    /**
     * Turns atan2's counter-clockwise-from-+x angle into a clockwise-from-+y bearing in [0,360):
     * from (0,0), end (0,1) gives 0, (1,0) gives 90, (0,-1) gives 180 and (-1,0) gives 270.
     */
    protected float calculateAngle(double x1, double y1, double x2, double y2) {
        float angle = (float) Math.toDegrees((Math.atan2(y2 - y1, x2 - x1)));
        float a = 90 - (angle < 0 ? angle + 360 : angle);
        a = a < 0 ? a + 360 : a;
        return a;
    }

    /**
     * Snaps a point onto the leg: when segment and line distances agree within 0.01, the
     * perpendicular foot lies on the segment and is returned; otherwise the nearer endpoint is
     * returned, with ties going to the end node.
     */
    public double[] getAdsorbPoint(double x, double y) {

        if ((Math.abs(calcDistanceFromSegment(x, y) - calcDistanceFromStraightLine(x, y)) <= 0.01)) {
            EquationParam equationParam = getEquationParam();
            if (equationParam.lineA == 0 && equationParam.lineB == 0) {
                return new double[]{0, 0};
            }

            // Foot of the perpendicular from (x,y) on Ax+By+C=0: with A=0, B=-4, C=0 and point
            // (2,3) this yields (2,0).
            double xResult = (equationParam.lineB * equationParam.lineB * x - equationParam.lineA * equationParam.lineB * y - equationParam.lineA * equationParam.lineC) /
                    (equationParam.lineA * equationParam.lineA + equationParam.lineB * equationParam.lineB);
            double yResult = (equationParam.lineA * equationParam.lineA * y - equationParam.lineA * equationParam.lineB * x - equationParam.lineB * equationParam.lineC) /
                    (equationParam.lineA * equationParam.lineA + equationParam.lineB * equationParam.lineB);

            return new double[]{xResult, yResult};
        } else {
            if (calculateLength(x, y, mStartNode.getX(), mStartNode.getY()) < calculateLength(x, y, mEndNode.getX(), mEndNode.getY())) {
                return new double[]{mStartNode.getX(), mStartNode.getY()};
            } else {
                return new double[]{mEndNode.getX(), mEndNode.getY()};
            }
        }
    }

    /**
     * Computes and caches the bearing on first call; it stays -1 while either node is unset.
     */
    public float getAngle() {
        if (mAngle < 0 && mStartNode != null && mEndNode != null) {
            mAngle = calculateAngle(mStartNode.getX(), mStartNode.getY(), mEndNode.getX(), mEndNode.getY());
        }
        return mAngle;
    }

    /**
     * Returned exactly as stored by setDistance; nothing in this class derives it.
     */
    public double getDistance() {
        return mDistance;
    }

    /**
     * -1 signals a missing end node; otherwise this is the straight-line distance from (x,y) to
     * the end node.
     */
    public double getDistanceFromEndNode(double x, double y) {
        if (mEndNode == null) {
            return -1;
        }
        return Math.sqrt((mEndNode.getX() - x) * (mEndNode.getX() - x) + (mEndNode.getY() - y) * (mEndNode.getY() - y));
    }

    public long getEndCategoryId() {
        return mEndCategoryId;
    }

    public NodeInfo getEndNode() {
        return mEndNode;
    }

    public int getFloorHeight() {
        return mFloorHeight;
    }

    public String getFloorId() {
        return mFloorId;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Cached like getAngle; stays -1 while either node is unset.
     */
    public double getLength() {
        if (mLength < 0 && mStartNode != null && mEndNode != null) {
            mLength = calculateLength(mStartNode.getX(), mStartNode.getY(), mEndNode.getX(), mEndNode.getY());
        }
        return mLength;
    }

    public ActionState getNextAction() {
        return mNextAction;
    }

    public long getStartCategoryId() {
        return mStartCategoryId;
    }

    public NodeInfo getStartNode() {
        return mStartNode;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public void setEndCategoryId(long endCategoryId) {
        mEndCategoryId = endCategoryId;
    }

    /**
     * Clears the cached angle, length and line equation so they are recomputed from the new node;
     * setStartNode does the same for the start.
     */
    public void setEndNode(NodeInfo endNode) {
        mEndNode = endNode;
        mAngle = -1;
        mLength = -1;
        mEquationParam = null;
    }

    public void setFloorHeight(int floorHeight) {
        mFloorHeight = floorHeight;
    }

    /**
     * A null floor id is stored as an empty string.
     */
    public void setFloorId(String floorId) {
        if (floorId == null) {
            floorId = "";
        }
        mFloorId = floorId;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setNextAction(ActionState nextAction) {
        mNextAction = nextAction;
    }

    public void setStartCategoryId(long startCategoryId) {
        mStartCategoryId = startCategoryId;
    }

    public void setStartNode(NodeInfo startNode) {
        mStartNode = startNode;
        mAngle = -1;
        mLength = -1;
        mEquationParam = null;
    }

    @Override
    public String toString() {
        return "PartInfo{" +
                "mIndex=" + mIndex +
                ", mFloorId='" + mFloorId + '\'' +
                ", mAngle=" + mAngle +
                ", mLength=" + mLength +
                ", mDistance=" + mDistance +
                ", mFloorHeight=" + mFloorHeight +
                ", mStartNode=" + mStartNode +
                ", mEndNode=" + mEndNode +
                ", mStartCategoryId=" + mStartCategoryId +
                ", mEndCategoryId=" + mEndCategoryId +
                ", mNextAction=" + mNextAction +
                ", mEquationParam=" + mEquationParam +
                '}';
    }

    //直线的一般式方程
    class EquationParam {
        /**
         * Coefficients of Ax+By+C=0, filled only in getEquationParam.
         */
        double lineA;
        double lineB;
        double lineC;
    }
}
