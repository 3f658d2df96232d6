/*
 * Holds two corner coordinates and checks that they form a box, with y growing upward.
 */
package com.midaza.gl.camera;

import com.midaza.gl.geometry.Coordinate;

/**
 * 由左上角和右下角确定的边界
 */
public class CameraBounds {

    private Coordinate topLeft = null;
    private Coordinate bottomRight = null;

    public CameraBounds(Coordinate topLeft, Coordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public Coordinate getTopLeft() {
        return topLeft;
    }

    public Coordinate getBottomRight() {
        return bottomRight;
    }

    /**
     * Valid only with both corners present and top-left strictly left of and strictly above
     * bottom-right; for example (0, 10) and (5, 2) pass, but equal x or equal y fails.
     */
    public boolean isValid() {
        if (topLeft == null || bottomRight == null) {
            return false;
        } else {
            if (topLeft.x >= bottomRight.x) {
                return false;
            }
            if (topLeft.y <= bottomRight.y) {
                return false;
            }
            return true;
        }
    }

}
