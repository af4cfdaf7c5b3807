package com.yy.base.utils;

/**
 * Small null-safe helpers.
 */
public class FP {

    /** The value, or 0 for null. */
    public static int orInt(Integer value) {
        // Unboxing a null would throw; null gives 0 instead.
        return value == null ? 0 : value;
    }
}
