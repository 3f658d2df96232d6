package com.midaza.gl.label;

/**
 * Something placed in priority order; a lower priority is placed first.
 */
public interface Placeable {
    int getPriority();
}
