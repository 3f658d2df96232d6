package com.midaza.gl.label;

import android.graphics.RectF;

/**
 * A label that takes part in collision resolution.
 */

public interface Label extends Placeable {

    // A pinned label is placed regardless of collisions
    boolean isPinned();

    //Is the Label currently in an enabled state?
    boolean isEnabled();

    // Is the label currently allowed to be displayed?
    boolean isDisplayable();

    // Indicates if the Label is currently placed
    boolean isPlaced();

    void setPlaced(boolean place);

    /**
     * LabelManager reads null bounds as not displayable and marks the label unplaced.
     */
    RectF getBounds();

    void setFading(boolean isNewLabel);

}
