package com.midaza.gl.exception;

/**
 * Thrown when a polygon cannot be triangulated.
 */
public class TriangulationException extends Exception {

    public TriangulationException() {
    }
}
