/*
 * Compares two references, treating two nulls as equal and a single null as unequal.
 */
package com.midaza.gl.util;

public final class ObjectUtils {
    public static boolean equalsNullSafe(Object a, Object b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        return a.equals(b);
    }
}
