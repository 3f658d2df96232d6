package com.midaza.gl.label.sprite;

/**
 * Marks a drawable label image.
 */
public interface Sprite {
}
