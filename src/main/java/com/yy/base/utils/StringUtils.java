package com.yy.base.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(String a, String b) {
        // Null-safe: null equals only null, so equals(null, "") is false.
        return a == null ? b == null : a.equals(b);
    }

    /** Same as {@link #equals(String, String)}. */
    public static boolean equal(String a, String b) {
        return equals(a, b);
    }

    /** Null-safe, case-insensitive equality: two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The decimal int in str (surrounding spaces allowed), 0 when it does not parse. */
    public static int parseInt(String str) {
        if (str == null) {
            return 0;
        }
        try {
            // For example, " 42 " gives 42, while "4.2" or an int overflow such as "99999999999"
            // gives 0.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
