/*
 * Null-tolerant string checks plus a case-insensitive regex search.
 */
package com.midaza.gl.util;

import java.util.regex.Pattern;

public class StringUtils {

    public static String toStringOrNull(Object o) {
        return o == null ? null : o.toString();
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isEqual(String s1, String s2) {
        // A null on either side gives false, so two nulls are unequal here, unlike
        // ObjectUtils.equalsNullSafe.
        return (s1 != null) && (s2 != null) && (s1.length() == s2.length()) && s1.equals(s2);
    }


    public static boolean containsPattern(String src, String patternStr) {
        // find matches anywhere in src and ignores case, so "ab" is found in "xAby".
        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(src).find();
    }
}
