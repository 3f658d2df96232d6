/*
 * Copies arrays or varargs into new ArrayLists that callers can grow or shrink, unlike the
 * fixed-size list Arrays.asList returns.
 */
package com.midaza.route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List helpers of the router.
 */
public final class ListUtil {

    private ListUtil() {
    }

    @SafeVarargs
    public static <T> List<T> asMutableList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> ArrayList<T> toArrayList(T[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
